package com.example.regretify.models.dto

/**
 * The whole set of counts of one regret after a reaction changed.
 */
data class ReactionSocketPayload(
    val regretId: String,
    val reactions: RegretResponse.ReactionCounts
)
