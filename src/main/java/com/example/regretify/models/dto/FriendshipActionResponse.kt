/*
 * Pairs a message string with a friendship record that may be null.
 */
package com.example.regretify.models.dto

data class FriendshipActionResponse(
    val message:    String,
    val friendship: FriendshipResponseDto?,
)
