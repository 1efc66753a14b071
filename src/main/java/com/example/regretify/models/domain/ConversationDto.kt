/*
 * Holds a conversation record read through Gson; the JSON "_id" key fills id, and other keys match
 * their property names.
 */
package com.example.regretify.models.domain

import com.google.gson.annotations.SerializedName

data class ConversationDto(
    @SerializedName("_id") val id: String,
    val participants: List<String>,
    val sortedParticipants: List<String>,
    val lastMessage: String?,
    val createdAt: String,
    val updatedAt: String,
)
