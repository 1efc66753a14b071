/*
 * One direct message between sender and receiver, flagged when the current user sent it.
 */
package com.example.regretify.models.domain

data class Message(
    val id: String,
    val conversationId: String,
    val senderId: String,
    val senderUsername: String,
    val senderAvatar: String?,
    val receiverId: String,
    val text: String,
    val timestamp: String,
    val isSentByCurrentUser: Boolean
)
