package com.example.regretify.viewmodel

import com.example.regretify.models.domain.Message

// --- State cho màn hình Chat ---
data class ChatState(
    val isLoadingHistory: Boolean = false,
    val isLoadingMore: Boolean = false,
    val isLoadingConversationId: Boolean = false,
    val conversationId: String? = null,
    val recipientId: String,
    val recipientUsername: String? = null,
    val recipientAvatar: String? = null,
    val messages: List<Message> = emptyList(),
    val inputText: String = "",
    val error: String? = null,
    val canLoadMoreMessages: Boolean = true,
    val currentPage: Int = 1,
)
