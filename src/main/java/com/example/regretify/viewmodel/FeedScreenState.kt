package com.example.regretify.viewmodel

import com.example.regretify.models.domain.FeedDisplayItem
import com.example.regretify.models.domain.Regret

/**
 * Paging starts at page 1 with canLoadMore true. Reaction and bookmark maps are keyed by regret
 * id, and displayItems is kept apart from regrets because it also carries suggestions.
 */
data class FeedScreenState(
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val isLoadingMore: Boolean = false,
    val error: String? = null,
    val regrets: List<Regret> = emptyList(),
    val currentUserId: String? = null,
    val userReactions: Map<String, String?> = emptyMap(), // regretId -> reactionType
    val isBookmarkedMap: Map<String, Boolean> = emptyMap(), // regretId -> isBookmarked
    val currentPage: Int = 1,
    val canLoadMore: Boolean = true,
    val displayItems: List<FeedDisplayItem> = emptyList(),  // UI list with interleaved suggestions
    val isLoadingSuggestions: Boolean = false  // UI loading state for suggestions (separate from feed loading)
)
