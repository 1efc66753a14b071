/*
 * Declares suspending notification operations that report their outcome as ResultWrapper values.
 */
package com.example.regretify.repository

import com.example.regretify.models.domain.Notification
import com.example.regretify.utils.ResultWrapper

/**
 * Contract for fetching and updating notification status.
 */
interface NotificationRepository {
    /**
     * Page and limit select a slice, and the result pairs that slice's notifications with a
     * Boolean.
     */
    suspend fun getNotifications(page: Int, limit: Int): ResultWrapper<Pair<List<Notification>, Boolean>>

    suspend fun getUnreadCount(): ResultWrapper<Int>

    suspend fun markRead(notificationId: String): ResultWrapper<Unit>

    suspend fun markAllRead(): ResultWrapper<Unit>
}
