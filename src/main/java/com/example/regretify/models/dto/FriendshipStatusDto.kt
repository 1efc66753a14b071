/*
 * Holds a friendship status string and a friendship id that may be null.
 */
package com.example.regretify.models.dto

data class FriendshipStatusDto(
    val status: String,
    val friendshipId: String?
)
