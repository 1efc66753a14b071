/*
 * Previews one conversation: Gson fills id from "_id", and otherParticipant and lastMessage may
 * each be null.
 */
package com.example.regretify.models.dto

import com.google.gson.annotations.SerializedName

data class ConversationPreviewDto(
    @SerializedName("_id")    val id: String,
    val otherParticipant:     UserRefDto?,
    val lastMessage:          MessageDto?,
    val createdAt:            String,
    val updatedAt:            String,
)
