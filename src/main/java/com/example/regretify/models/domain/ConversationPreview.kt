/*
 * Summarizes one conversation for the current user: the other participant, plus last-message
 * fields that may be null.
 */
package com.example.regretify.models.domain

data class ConversationPreview(
    val id: String,
    val otherParticipantName: String,
    val otherParticipantAvatar: String?,
    val otherParticipantId: String,
    val lastMessageText: String?,
    val lastMessageSenderName: String?,
    val lastMessageTimestamp: String?,
    val updatedAt: String,
)
