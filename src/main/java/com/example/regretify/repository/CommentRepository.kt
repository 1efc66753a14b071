package com.example.regretify.repository

import com.example.regretify.models.domain.Comment
import com.example.regretify.utils.ResultWrapper

/**
 * Comment access for a regret. Results come in a ResultWrapper, so callers handle the success and
 * error cases explicitly.
 */
interface CommentRepository {
    /**
     * Creates a new comment or reply on a regret.
     * @param regretId The ID of the regret.
     * @param text The content of the comment.
     * @param parentId The ID of the comment to reply to.
     * Null if it's a top-level comment.
     */
    suspend fun createComment(
        regretId: String,
        text: String,
        parentId: String? = null
    ): ResultWrapper<Comment>

    /**
     * Fetches all comments for a given regret.
     */
    suspend fun getComments(regretId: String): ResultWrapper<List<Comment>>
}
