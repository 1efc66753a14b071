/*
 * Checks that the comment repository, used by a signed-in user against the stub server, creates a
 * top-level comment and a reply on a new regret. It also checks that listing returns both in
 * creation order with their parent links, and that blank text is refused.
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
class CommentRepositoryTest {
    @Test
    fun commentReplyAndList() = runBlocking {
        val account = StubServer.signUp("commenter")
        TestApp.signIn(account)
        val app = TestApp.app
        // The regret is made through the app's own repository so the comments have a real id to
        // attach to; the cast throws if creation fails, which ends the test there.
        val regret = (app.regretRepository.createRegret("Commented regret", null, null) as ResultWrapper.Success).data

        val comment = (app.commentRepository.createComment(regret.id, "A comment") as ResultWrapper.Success).data
        assertEquals(regret.id, comment.regretId)
        assertEquals(account.username, comment.author.username)
        val reply = (app.commentRepository.createComment(regret.id, "A reply", comment.id) as ResultWrapper.Success).data

        val comments = (app.commentRepository.getComments(regret.id) as ResultWrapper.Success).data
        // Expected pairs: the comment has no parentId (null), and the reply's parentId is the
        // comment's id.
        assertEquals(listOf(comment.id to null, reply.id to comment.id), comments.map { it.id to it.parentId })
        // Text of only spaces must come back as an Error, not as a Success with an empty comment.
        assertTrue(app.commentRepository.createComment(regret.id, "   ") is ResultWrapper.Error)
    }
}
