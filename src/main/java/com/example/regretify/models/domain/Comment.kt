package com.example.regretify.models.domain

/**
 * Represents a single comment/reply in a discussion.
 * Supports nested replies via parentId.
 * @property id The unique identifier for the comment.
 * @property regretId The unique identifier of the parent regret.
 * @property author The user who created the comment.
 * @property text The actual message content.
 * @property parentId The ID of the comment this is replying to (null if it's top-level).
 * @property createdAt The timestamp of when the comment was created.
 */
data class Comment(
    val id: String,
    val regretId: String,
    val author: UserRef,
    val text: String,
    val parentId: String? = null,
    val createdAt: String
)
