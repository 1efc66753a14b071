/*
 * Signs up a founder and creates a community whose name is unique to this run. It then reads the
 * community back through details, my-communities, search and the member list, and checks that a
 * second community with the same name is refused with the server's message.
 */
package com.example.regretify.repository

import com.example.regretify.models.domain.CommunityJoinType
import com.example.regretify.testing.StubServer
import com.example.regretify.testing.TestApp
import com.example.regretify.utils.ResultWrapper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CommunityRepositoryTest {
    @Test
    fun createFindAndListCommunities() = runBlocking {
        val founder = StubServer.signUp("founder")
        TestApp.signIn(founder)
        val communities = TestApp.app.communityRepository
        // The nanoTime suffix keeps the name unique on a server other tests also write to, so
        // search returns just this community and the duplicate check is triggered only by the
        // second create.
        val name = "Gardeners ${System.nanoTime()}"

        // The join type is passed as the server string "request"; the next line checks that it
        // comes back mapped to CommunityJoinType.REQUEST, with the founder as creator.
        val created = (communities.createCommunity(name, "Plants", "request") as ResultWrapper.Success).data
        assertEquals(founder.username to CommunityJoinType.REQUEST, created.creatorUsername to created.joinType)
        assertEquals(name, (communities.getCommunityDetails(created.id) as ResultWrapper.Success).data.name)
        assertEquals(listOf(created.id), (communities.getMyCommunities() as ResultWrapper.Success).data.map { it.id })
        assertEquals(listOf(created.id), (communities.searchCommunities(name) as ResultWrapper.Success).data.map { it.id })
        val member = (communities.getCommunityMembers(created.id) as ResultWrapper.Success).data.single()
        // The creator is the only member right after creation, and holds the role "admin".
        assertEquals(founder.id to "admin", member.user.id to member.role)

        // Same name, different description and join type: the name alone is what makes this an
        // Error.
        val duplicate = communities.createCommunity(name, "Again", "open") as ResultWrapper.Error
        assertEquals("A community with this name already exists", duplicate.message)
    }
}
