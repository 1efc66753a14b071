package com.example.regretify.models.dto

/**
 * A friendship with the other user embedded; actionUserId is the user who sent the request.
 */
data class PopulatedFriendshipDto(
    val friendshipId: String,
    val user: UserRefDto,
    val status: String,
    val actionUserId: String
)
