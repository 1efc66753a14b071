/*
 * Holds one immutable snapshot of a user's profile data, with a separate loading flag for each
 * section it holds.
 */
package com.example.regretify.viewmodel

import com.example.regretify.models.domain.FriendshipStatus
import com.example.regretify.models.domain.Regret
import com.example.regretify.models.domain.User

/**
 * Defaults describe the state before loading: the profile and friendship flags start true with
 * status LOADING, the other loading flags start false, and the lists and maps start empty.
 */
data class UserProfileState(
    val isLoadingProfile: Boolean = true,
    val isLoadingRegrets: Boolean = false,
    val isLoadingReplies: Boolean = false,
    val isLoadingReactions: Boolean = false,
    val user: User? = null,
    val userRegrets: List<Regret> = emptyList(),
    val userRepliedRegrets: List<Regret> = emptyList(),
    val userReactions: Map<String, String?> = emptyMap(),
    val error: String? = null,
    val isOwnProfile: Boolean = false,
    val isBookmarkedMap: Map<String, Boolean> = emptyMap(),
    val isLoadingBookmarks: Boolean = false,
    val friendshipStatus: FriendshipStatus = FriendshipStatus.LOADING,
    val friendshipId: String? = null,
    val isLoadingFriendStatus: Boolean = true
)
