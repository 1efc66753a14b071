package com.example.regretify.viewmodel

import com.example.regretify.models.domain.CommunityJoinType

// UI state cho Create Community screen
data class CommunityCreateState(
    val isLoading: Boolean = false,
    val name: String = "",
    val description: String = "",
    val joinType: CommunityJoinType = CommunityJoinType.OPEN,
    val error: String? = null,
    val createSuccess: Boolean = false,
    val createdCommunityId: String? = null,
)
