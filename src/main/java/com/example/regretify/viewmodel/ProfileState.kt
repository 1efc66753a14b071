/*
 * Immutable snapshot of a profile screen: user, regrets, reactions and bookmark flags, each with
 * its own loading flag.
 */
package com.example.regretify.viewmodel

import com.example.regretify.models.domain.Regret
import com.example.regretify.models.domain.User

/**
 * Reaction values are nullable strings; both maps start empty.
 */
data class ProfileState(
    val isLoadingProfile: Boolean = false,
    val isLoadingRegrets: Boolean = false,
    val isLoadingReactions: Boolean = false,
    val user: User? = null,
    val userRegrets: List<Regret> = emptyList(),
    val userReactions: Map<String, String?> = emptyMap(),
    val error: String? = null,
    val isLoadingBookmarks: Boolean = false,
     val isBookmarkedMap: Map<String, Boolean> = emptyMap()
)
