/*
 * Tests joining, leaving and join-request handling through the membership repository. Communities
 * are created directly on the stub server with the admin's token, so only the membership calls go
 * through the app. An open community lets a user join at once. A "request" community leaves joins
 * pending until the admin approves or rejects them.
 */
package com.example.regretify.repository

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
class MembershipRepositoryTest {
    private val memberships get() = TestApp.app.membershipRepository

    /**
     * Creates a community by a raw POST as the given admin and returns its _id; joinType is the
     * server string, such as "open" or "request", and nanoTime keeps each name distinct.
     */
    private fun community(admin: StubServer.Account, joinType: String): String =
        StubServer.request("POST", "api/communities", admin.token,
            mapOf("name" to "C ${System.nanoTime()}", "description" to "d", "joinType" to joinType)).asJsonObject["_id"].asString

    @Test
    fun joinAndLeaveAnOpenCommunity() = runBlocking {
        val id = community(StubServer.signUp("admin"), "open")
        TestApp.signIn(StubServer.signUp("joiner"))
        // An open community answers with status "joined"; a second join by the same user is an
        // Error with the server's message.
        assertEquals("joined", (memberships.joinCommunity(id) as ResultWrapper.Success).data.status)
        assertEquals("You are already a member", (memberships.joinCommunity(id) as ResultWrapper.Error).message)
        assertTrue(memberships.leaveCommunity(id) is ResultWrapper.Success)
    }

    @Test
    fun adminApprovesAndRejectsJoinRequests() = runBlocking {
        val admin = StubServer.signUp("admin")
        val id = community(admin, "request")
        val asker = StubServer.signUp("asker")
        val other = StubServer.signUp("other")
        TestApp.signIn(asker)
        // In a "request" community the join answers "pending" instead of adding the member.
        assertEquals("pending", (memberships.joinCommunity(id) as ResultWrapper.Success).data.status)
        TestApp.signIn(other)
        // The result is not checked; this only gives the admin a second pending request to reject.
        memberships.joinCommunity(id)

        TestApp.signIn(admin)
        // Requests are expected in the order they were made: asker first, then other.
        val requests = (memberships.getPendingRequests(id) as ResultWrapper.Success).data
        assertEquals(listOf(asker.id, other.id), requests.map { it.user.id })
        assertTrue(memberships.approveJoinRequest(id, requests[0].membershipId) is ResultWrapper.Success)
        assertTrue(memberships.rejectJoinRequest(id, requests[1].membershipId) is ResultWrapper.Success)
        assertEquals(emptyList<Any>(), (memberships.getPendingRequests(id) as ResultWrapper.Success).data)
        val members = (TestApp.app.communityRepository.getCommunityMembers(id) as ResultWrapper.Success).data
        // After approving asker and rejecting other, the members are the admin (the creator) and
        // then asker.
        assertEquals(listOf(admin.id, asker.id), members.map { it.user.id })
    }
}
