/*
 * Covers the regret repository's create, paged list, detail, edit and delete against the stub
 * server. It also checks that the server's refusals for another user's regret reach the caller as
 * an Error carrying the server's message and status code.
 */
package com.example.regretify.repository

import com.example.regretify.testing.StubServer
import com.example.regretify.testing.TestApp
import com.example.regretify.utils.ResultWrapper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RegretRepositoryTest {
    private val regrets get() = TestApp.app.regretRepository

    @Test
    fun createListDetailEditAndDelete() = runBlocking {
        val account = StubServer.signUp("regret")
        TestApp.signIn(account)
        val first = (regrets.createRegret("First regret", null, null) as ResultWrapper.Success).data
        // Created with a null category and year; the category stays null rather than becoming
        // empty.
        assertNull(first.category)
        val second = (regrets.createRegret("Second regret", "Career", 2019) as ResultWrapper.Success).data
        assertEquals(account.username, second.author.username)

        // Page 1 with one item per page holds the newest regret, second, and hasMore is true
        // because first comes after it.
        val (page, hasMore) = (regrets.getRegrets(1, 1) as ResultWrapper.Success).data
        assertEquals(listOf(second.id), page.map { it.id })
        assertTrue(hasMore)

        val edited = (regrets.editRegret(first.id, "First, edited", "Love", 2020) as ResultWrapper.Success).data
        assertEquals("First, edited", edited.text)
        // Details are fetched again, so the edited year must have been saved, not just returned by
        // the edit.
        assertEquals(2020, (regrets.getRegretDetails(first.id) as ResultWrapper.Success).data.year)

        assertTrue(regrets.deleteRegret(first.id) is ResultWrapper.Success)
        // Once deleted, fetching the details is an Error.
        assertTrue(regrets.getRegretDetails(first.id) is ResultWrapper.Error)
    }

    @Test
    fun serverRefusalsReachTheError() = runBlocking {
        TestApp.signIn(StubServer.signUp("author"))
        val regret = (regrets.createRegret("Mine", null, null) as ResultWrapper.Success).data
        // A new user signs in, so the regret now belongs to someone else.
        TestApp.signIn(StubServer.signUp("other"))
        val error = regrets.editRegret(regret.id, "Not mine", null, null) as ResultWrapper.Error
        assertEquals("Only the author can edit this regret", error.message)
        // A delete by a non-author is refused with code 403.
        assertEquals(403, (regrets.deleteRegret(regret.id) as ResultWrapper.Error).code)
    }
}
