/*
 * Wraps a string-keyed map of friendship statuses returned in one batched response.
 */
package com.example.regretify.models.dto

import com.google.gson.annotations.SerializedName

data class BatchFriendshipStatusResponseDto(
    @SerializedName("")
    val statuses: Map<String, FriendshipStatusDto>
)
