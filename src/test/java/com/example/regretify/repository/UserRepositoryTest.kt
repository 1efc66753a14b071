/*
 * Tests the user repository for the signed-in user's own profile: read, complete, update, and
 * avatar and cover uploads. It also reads another user's public profile, regrets, replied regrets
 * and suggestions. Username availability is checked both when the token is valid and after the
 * token is cleared.
 */
package com.example.regretify.repository

import com.example.regretify.models.dto.UpdateProfileRequest
import com.example.regretify.testing.StubServer
import com.example.regretify.testing.TestApp
import com.example.regretify.utils.ResultWrapper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserRepositoryTest {
    private val users get() = TestApp.app.userRepository

    @Test
    fun ownProfileEditsAndImages() = runBlocking {
        val account = StubServer.signUp("profile")
        TestApp.signIn(account)
        assertEquals(account.email, (users.getUserProfile() as ResultWrapper.Success).data.email)

        // completeUserProfile takes a name and a username; appending "x" gives a username
        // different from the account's own.
        val completed = (users.completeUserProfile("Pat Doe", account.username + "x") as ResultWrapper.Success).data
        assertEquals("Pat Doe", completed.name)
        val updated = (users.updateUserProfile(UpdateProfileRequest(bio = "Learning")) as ResultWrapper.Success).data
        assertEquals("Learning", updated.bio)

        // The avatar is uploaded from three bytes as a PNG stream; the returned user's avatar path
        // must contain "/uploads/".
        val avatar = users.updateUserAvatar(byteArrayOf(1, 2, 3).inputStream(), "a.png", "image/png") as ResultWrapper.Success
        assertTrue(avatar.data.avatar!!.contains("/uploads/"))
        // The cover image is uploaded the same way as a JPEG, and its path must also contain
        // "/uploads/".
        val cover = users.updateUserCoverImage(byteArrayOf(4, 5).inputStream(), "c.jpg", "image/jpeg") as ResultWrapper.Success
        assertTrue(cover.data.coverImage!!.contains("/uploads/"))
    }

    @Test
    fun otherUsersProfileRegretsRepliesAndSuggestions() = runBlocking {
        val author = StubServer.signUp("author")
        TestApp.signIn(author)
        val regretId = (TestApp.app.regretRepository.createRegret("Author's regret", null, null) as ResultWrapper.Success).data.id
        val reader = StubServer.signUp("reader")
        TestApp.signIn(reader)
        // Reader comments on author's regret, so getUserRepliedRegrets for reader returns that
        // regret.
        TestApp.app.commentRepository.createComment(regretId, "Same here")

        assertEquals(author.username, (users.getPublicUserProfile(author.id) as ResultWrapper.Success).data?.username)
        assertEquals(listOf(regretId), (users.getUserRegrets(author.id) as ResultWrapper.Success).data.map { it.id })
        assertEquals(listOf(regretId), (users.getUserRepliedRegrets(reader.id) as ResultWrapper.Success).data.map { it.id })
        // A limit of 50 is asked for, and the check is only that author is among the suggestions,
        // since users from other tests may appear too.
        assertTrue((users.getUserSuggestions(50) as ResultWrapper.Success).data.any { it.id == author.id })
    }

    @Test
    fun checkUsernameAnswersAndErrors() = runBlocking {
        val account = StubServer.signUp("taken")
        TestApp.signIn(StubServer.signUp("asker"))
        // A username already taken answers available false; a fresh nanoTime name answers true.
        assertFalse((users.checkUsernameAvailability(account.username) as ResultWrapper.Success).data.available)
        assertTrue((users.checkUsernameAvailability("free_${System.nanoTime()}") as ResultWrapper.Success).data.available)

        // An HTTP error without an availability answer is an error, not "taken".
        TestApp.app.tokenRepository.clearToken()
        // With the token cleared, the server's 401 and its message pass through as the Error.
        val error = users.checkUsernameAvailability("anything") as ResultWrapper.Error
        assertEquals(401, error.code)
        assertEquals("Not authorized: missing or invalid token", error.message)
    }
}
