/*
 * Pairs a suggested user with a friendship status and friendship id that can both be reassigned.
 */
package com.example.regretify.models.domain

data class SuggestedUserDisplay(
    val user: User,
    var friendshipStatus: FriendshipStatus,
    var friendshipId: String?
)
