/*
 * Tests BookmarkRepository against StubServer for a signed-in user who creates one regret.
 * Toggling twice checks that each call returns the new bookmark state, true then false. After each
 * toggle, the id list must match that state.
 */
package com.example.regretify.repository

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
class BookmarkRepositoryTest {
    @Test
    fun toggleAndListBookmarks() = runBlocking {
        TestApp.signIn(StubServer.signUp("reader"))
        val app = TestApp.app
        val regretId = (app.regretRepository.createRegret("Bookmarked regret", null, null) as ResultWrapper.Success).data.id
        val bookmarks = app.bookmarkRepository

        assertTrue((bookmarks.toggleBookmark(regretId) as ResultWrapper.Success).data)
        assertEquals(listOf(regretId), (bookmarks.getMyBookmarkIds() as ResultWrapper.Success).data)
        // single() fails unless exactly one bookmarked regret comes back.
        val saved = (bookmarks.getMyBookmarks() as ResultWrapper.Success).data.single()
        assertTrue(saved.isBookmarkedByCurrentUser)

        assertFalse((bookmarks.toggleBookmark(regretId) as ResultWrapper.Success).data)
        assertEquals(emptyList<String>(), (bookmarks.getMyBookmarkIds() as ResultWrapper.Success).data)
    }
}
