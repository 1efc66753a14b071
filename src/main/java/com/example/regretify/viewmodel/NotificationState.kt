/*
 * Immutable snapshot of the notification list screen, with separate flags for first load, paging,
 * marking read and syncing. Paging starts at page 1.
 */
package com.example.regretify.viewmodel

import com.example.regretify.models.domain.Notification

data class NotificationState(
    val isLoading: Boolean = false,
    val isLoadingMore: Boolean = false,
    val isMarkingRead: Boolean = false,
    val isSyncing: Boolean = false,
    val notifications: List<Notification> = emptyList(),
    val unreadCount: Int = 0,
    val error: String? = null,
    val currentPage: Int = 1,
    val canLoadMore: Boolean = true
)
