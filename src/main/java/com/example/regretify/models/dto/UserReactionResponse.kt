/*
 * Holds the current user's reaction type for one regret, or null.
 */
package com.example.regretify.models.dto

data class UserReactionResponse(
    val type: String?
)
