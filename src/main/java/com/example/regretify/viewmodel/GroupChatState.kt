/*
 * Immutable snapshot of a community group chat screen: messages, draft input, error text and
 * paging flags.
 */
package com.example.regretify.viewmodel

import com.example.regretify.models.domain.GroupMessage

/**
 * Only communityId lacks a default.
 */
data class GroupChatState(
    val isLoadingHistory: Boolean = false,
    val isLoadingMore: Boolean = false,
    val communityId: String,
    val messages: List<GroupMessage> = emptyList(),
    val inputText: String = "",
    val error: String? = null,
    val canLoadMoreMessages: Boolean = true,
    val currentPage: Int = 1
)
