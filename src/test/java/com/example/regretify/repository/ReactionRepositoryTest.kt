/*
 * Checks that toggling a reaction on the user's own regret adds it and returns the new counts. It
 * then checks that toggling the same type again removes it, reading the user's own reaction back
 * after each toggle.
 */
package com.example.regretify.repository

import com.example.regretify.testing.StubServer
import com.example.regretify.testing.TestApp
import com.example.regretify.utils.ResultWrapper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReactionRepositoryTest {
    @Test
    fun toggleReactionAndReadMyReaction() = runBlocking {
        TestApp.signIn(StubServer.signUp("reactor"))
        val app = TestApp.app
        val regretId = (app.regretRepository.createRegret("Reacted regret", null, null) as ResultWrapper.Success).data.id
        val reactions = app.reactionRepository

        // The first toggle of "insight" returns counts with one field per type; insight is now 1,
        // and the user's own reaction reads "insight".
        val counts = (reactions.toggleReaction(regretId, reactionType = "insight") as ResultWrapper.Success).data
        assertEquals(1, counts.insight)
        assertEquals("insight", (reactions.getUserReactionForRegret(regretId) as ResultWrapper.Success).data)

        // The same type again toggles it off: the count goes back to 0 and the user's own reaction
        // is null.
        assertEquals(0, (reactions.toggleReaction(regretId, "insight") as ResultWrapper.Success).data.insight)
        assertNull((reactions.getUserReactionForRegret(regretId) as ResultWrapper.Success).data)
    }
}
