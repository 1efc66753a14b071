package com.example.regretify.viewmodel

import com.example.regretify.models.domain.ConversationPreview

/**
 * Contains all information the UI needs to draw itself.
 */
data class ConversationsListState(
    val isLoading: Boolean = false,
    val conversations: List<ConversationPreview> = emptyList(),
    val error: String? = null
)
