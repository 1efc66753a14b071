/*
 * Holds one regret and its author; the counters, reaction totals and the current user's reaction
 * and bookmark state are var, so they can change in place.
 */
package com.example.regretify.models.domain

// --- Regret Domain Model ---
data class Regret(
    val id: String,
    val text: String,
    val author: UserRef,
    val category: String?,
    val year: Int?,
    var commentsCount: Int,
    var bookmarksCount: Int,
    var reactions: ReactionCounts,
    val createdAt: String,
    val isAnonymous: Boolean,
    var currentUserReactionType: String?,
    var isBookmarkedByCurrentUser: Boolean
) {
    /**
     * Per-kind reaction totals, each starting at zero.
     */
    data class ReactionCounts(
        var heart: Int = 0,
        var relate: Int = 0,
        var insight: Int = 0,
        var empathy: Int = 0,
        var strength: Int = 0
    )
}
