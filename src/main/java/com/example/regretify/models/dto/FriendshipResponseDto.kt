/*
 * One friendship record: Gson maps "_id" to id, user1, user2 and actionUserId are plain strings
 * rather than nested objects, and both timestamps are nullable.
 */
package com.example.regretify.models.dto

import com.google.gson.annotations.SerializedName

data class FriendshipResponseDto(
    @SerializedName("_id") val id: String,
    val user1: String,
    val user2: String,
    val status: String,
    val actionUserId: String,
    val createdAt: String?,
    val updatedAt: String?,
)
