/*
 * Holds one direct message in a conversation; Gson reads id from the JSON key _id, and the sender
 * reference may be null.
 */
package com.example.regretify.models.dto

import com.google.gson.annotations.SerializedName

data class MessageDto(
    @SerializedName("_id") val id: String,
    val conversationId: String,
    val senderId: UserRefDto?,
    val receiverId: String,
    val text: String,
    val createdAt: String,
    val updatedAt: String
)
