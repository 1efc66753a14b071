/*
 * Has a second user send a friend request and then a comment directly on the stub server, which
 * gives the signed-in user two notifications. The test reads them through the repository one per
 * page, checks the unread count, marks one as read and then all of them, and checks that an
 * unknown id fails.
 */
package com.example.regretify.repository

import com.example.regretify.models.domain.NotificationType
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
class NotificationRepositoryTest {
    @Test
    fun pagesUnreadCountAndMarkingRead() = runBlocking {
        val me = StubServer.signUp("notified")
        val other = StubServer.signUp("sender")
        TestApp.signIn(me)
        val regretId = (TestApp.app.regretRepository.createRegret("Noticed regret", null, null) as ResultWrapper.Success).data.id
        StubServer.request("POST", "api/friends/request/${me.id}", other.token)
        StubServer.request("POST", "api/comments", other.token, mapOf("regretId" to regretId, "text" to "Hi"))
        val notifications = TestApp.app.notificationRepository

        // Page 1 with one item per page: it holds the newer notification, the comment, and
        // canLoadMore is true because the friend request is still to come.
        val (firstPage, canLoadMore) = (notifications.getNotifications(1, 1) as ResultWrapper.Success).data
        assertEquals(NotificationType.NEW_COMMENT, firstPage.single().type)
        assertEquals(other.username, firstPage.single().sender?.username)
        assertTrue(canLoadMore)
        // Page 2 holds the older friend request, and nothing follows it, so more is false.
        val (secondPage, more) = (notifications.getNotifications(2, 1) as ResultWrapper.Success).data
        assertEquals(NotificationType.FRIEND_REQUEST_RECEIVED, secondPage.single().type)
        assertFalse(more)
        // Both notifications start unread.
        assertEquals(2, (notifications.getUnreadCount() as ResultWrapper.Success).data)

        // Marking one as read drops the count from 2 to 1; markAllRead then takes it to 0.
        assertTrue(notifications.markRead(firstPage.single().id) is ResultWrapper.Success)
        assertEquals(1, (notifications.getUnreadCount() as ResultWrapper.Success).data)
        assertTrue(notifications.markAllRead() is ResultWrapper.Success)
        assertEquals(0, (notifications.getUnreadCount() as ResultWrapper.Success).data)
        // An id the server doesn't know comes back as an Error with code 404.
        assertEquals(404, (notifications.markRead("missing") as ResultWrapper.Error).code)
    }
}
