/*
 * Makes a word unique to this run and puts it into a username, a regret and a community name. It
 * then checks that each of the three searches finds exactly that one item.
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
class SearchRepositoryTest {
    @Test
    fun searchRegretsUsersAndCommunities() = runBlocking {
        // The nanoTime suffix keeps other tests' data out of the results, so each search can be
        // checked for a single match.
        val word = "zq${System.nanoTime()}"
        val found = StubServer.signUp(word)
        TestApp.signIn(StubServer.signUp("searcher"))
        val app = TestApp.app
        val regretId = (app.regretRepository.createRegret("About $word", null, null) as ResultWrapper.Success).data.id
        // The community is created as open; the result isn't checked here, but the search below
        // reads it back.
        app.communityRepository.createCommunity("Club $word", "Talk", "open")
        val search = app.searchRepository

        assertEquals(listOf(regretId), (search.searchRegrets(word) as ResultWrapper.Success).data.map { it.id })
        // The searcher's own username lacks the word, so only the found user matches.
        assertEquals(listOf(found.id), (search.searchUsers(word) as ResultWrapper.Success).data.map { it.id })
        val community = (search.searchCommunities(word) as ResultWrapper.Success).data.single()
        assertEquals("Club $word" to CommunityJoinType.OPEN, community.name to community.joinType)
    }
}
