/*
 * Holds the detail screen for one community as an immutable snapshot. By default the community is
 * loading and membership is LOADING, while members and pending requests start empty and not
 * loading.
 */
package com.example.regretify.viewmodel

import com.example.regretify.models.domain.Community

data class CommunityDetailState(
    val isLoadingCommunity: Boolean = true,
    val community: Community? = null,
    val membershipStatus: MembershipUiStatus = MembershipUiStatus.LOADING,
    val currentUserId: String? = null,
    val isCurrentUserAdmin: Boolean = false,
    val isLoadingMembers: Boolean = false,
    val members: List<UiMember> = emptyList(),
    val isLoadingPendingRequests: Boolean = false,
    val pendingRequests: List<UiMember> = emptyList(),
    val actionError: String? = null,
    val generalError: String? = null
)
