/*
 * Holds one message posted in a community; Gson reads id from the JSON key _id, and the sender
 * reference may be null.
 */
package com.example.regretify.models.dto

import com.google.gson.annotations.SerializedName

data class GroupMessageDto(
    @SerializedName("_id") val id: String,
    val communityId: String,
    val senderId: UserRefDto?,
    val text: String,
    val createdAt: String,
    val updatedAt: String
)
