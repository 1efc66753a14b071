package com.example.regretify.repository

import com.example.regretify.models.dto.RegretResponse
import com.example.regretify.utils.ResultWrapper

/**
 * Contract for reacting to regrets and reading the current user's reaction.
 */
interface ReactionRepository {
    suspend fun toggleReaction(regretId: String, reactionType: String): ResultWrapper<RegretResponse.ReactionCounts>

    /**
     * Success(null) means the user has no reaction on this regret.
     */
    suspend fun getUserReactionForRegret(regretId: String): ResultWrapper<String?>
}
