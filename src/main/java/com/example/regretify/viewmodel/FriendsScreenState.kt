/*
 * Immutable data class holding the friends screen's lists of friends, pending and sent requests,
 * and suggestions; its defaults give an idle, empty state.
 */
package com.example.regretify.viewmodel

import com.example.regretify.models.domain.FriendshipInfo
import com.example.regretify.models.domain.SuggestedUserDisplay

/**
 * Each list has its own loading flag, while one nullable error string is shared by all of them.
 */
data class FriendsScreenState(
    val isLoadingFriends: Boolean = false,
    val isLoadingPending: Boolean = false,
    val isLoadingSent: Boolean = false,
    val friends: List<FriendshipInfo> = emptyList(),
    val pendingRequests: List<FriendshipInfo> = emptyList(),
    val sentRequests: List<FriendshipInfo> = emptyList(),
    val error: String? = null,
    val isLoadingSuggestions: Boolean = false,
    val suggestions: List<SuggestedUserDisplay> = emptyList()
)
