/*
 * A regret as the API returns it: Gson maps "_id" to id, and author, category, year, isAnonymous
 * and currentUserReactionType may come back null.
 */
package com.example.regretify.models.dto

import com.google.gson.annotations.SerializedName

/**
 * userId holds the populated author, not a bare id string.
 */
data class RegretResponse(
    @SerializedName("_id") val id: String,
    val text: String,
    val userId: UserRefDto?,
    val category: String?,
    val year: Int?,
    val commentsCount: Int,
    val bookmarksCount: Int,
    val reactions: ReactionCounts,
    val createdAt: String,
    val isAnonymous: Boolean?,
    val currentUserReactionType: String?,
    val isBookmarkedByCurrentUser: Boolean
) {
    /**
     * Per-type reaction totals; ReactionSocketPayload carries this same type to replace a regret's
     * counts.
     */
    data class ReactionCounts(
        val heart: Int,
        val relate: Int,
        val insight: Int,
        val empathy: Int,
        val strength: Int
    )
}
