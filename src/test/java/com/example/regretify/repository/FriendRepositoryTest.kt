/*
 * Runs the friend repository through two users in turn: a request is sent, seen as sent by one
 * user and as received by the other, accepted, checked in a batch lookup, and removed. Removing it
 * a second time fails. A second test cancels a sent request. TestApp.signIn swaps the saved token
 * between users, so the same repository calls act for whoever signed in last.
 */
package com.example.regretify.repository

import com.example.regretify.models.domain.FriendshipStatus
import com.example.regretify.testing.StubServer
import com.example.regretify.testing.TestApp
import com.example.regretify.utils.ResultWrapper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FriendRepositoryTest {
    /**
     * A getter rather than a stored val, so each use reads the repository from the current test's
     * Application.
     */
    private val friends get() = TestApp.app.friendRepository

    @Test
    fun requestAcceptAndRemove() = runBlocking {
        val alice = StubServer.signUp("alice")
        val bob = StubServer.signUp("bob")
        TestApp.signIn(alice)
        assertTrue(friends.sendFriendRequest(bob.id) is ResultWrapper.Success)
        // The lists carry the raw status "pending": the sender's list must still read as sent.
        val sent = (friends.getPendingSentRequests() as ResultWrapper.Success).data.single()
        assertEquals(bob.id to FriendshipStatus.PENDING_SENT, sent.friend.id to sent.status)
        // getFriendshipStatus returns a pair whose first value is the status; from the sender's
        // side it is PENDING_SENT.
        assertEquals(FriendshipStatus.PENDING_SENT, (friends.getFriendshipStatus(bob.id) as ResultWrapper.Success).data.first)

        TestApp.signIn(bob)
        // Bob, now signed in, sees the same request as PENDING_RECEIVED with alice as the friend;
        // its friendshipId is what accept takes.
        val received = (friends.getPendingReceivedRequests() as ResultWrapper.Success).data.single()
        assertEquals(alice.id to FriendshipStatus.PENDING_RECEIVED, received.friend.id to received.status)
        assertTrue(friends.acceptFriendRequest(received.friendshipId) is ResultWrapper.Success)
        val friendship = (friends.getMyFriends() as ResultWrapper.Success).data.single()
        assertEquals(alice.id to FriendshipStatus.FRIENDS, friendship.friend.id to friendship.status)
        // Batch lookup keyed by user id: alice maps to FRIENDS, and bob's own id maps to SELF
        // rather than NONE.
        val statuses = (friends.getFriendshipStatusesForUserList(listOf(alice.id, bob.id)) as ResultWrapper.Success).data
        assertEquals(FriendshipStatus.FRIENDS, statuses[alice.id]?.first)
        assertEquals(FriendshipStatus.SELF, statuses[bob.id]?.first)

        assertTrue(friends.removeFriend(friendship.friendshipId) is ResultWrapper.Success)
        // After removal, alice reads as NONE from bob's side.
        assertEquals(FriendshipStatus.NONE, (friends.getFriendshipStatus(alice.id) as ResultWrapper.Success).data.first)
        // The removed friendshipId no longer exists, so a second remove is an Error carrying the
        // server's message.
        assertEquals("Friend request not found", (friends.removeFriend(friendship.friendshipId) as ResultWrapper.Error).message)
    }

    @Test
    fun cancelASentRequest() = runBlocking {
        val carol = StubServer.signUp("carol")
        TestApp.signIn(StubServer.signUp("dave"))
        friends.sendFriendRequest(carol.id)
        // The second value of the status pair is the request id; the !! assumes a pending request
        // always reports it.
        val requestId = (friends.getFriendshipStatus(carol.id) as ResultWrapper.Success).data.second!!
        assertTrue(friends.rejectOrCancelRequest(requestId) is ResultWrapper.Success)
        // The cancelled request no longer appears among the sender's pending sent requests.
        assertEquals(emptyList<Any>(), (friends.getPendingSentRequests() as ResultWrapper.Success).data)
    }
}
