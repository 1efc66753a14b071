package com.example.regretify.viewmodel

import com.example.regretify.models.domain.Regret

// State data class
data class BookmarksState(
    val isLoading: Boolean = false,
    val isLoadingReactions: Boolean = false,
    val bookmarks: List<Regret> = emptyList(),
    val userReactions: Map<String, String?> = emptyMap(),
    val error: String? = null
)
