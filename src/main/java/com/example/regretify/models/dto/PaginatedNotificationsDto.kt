/*
 * One page of notifications, with page number, page count and overall notification total.
 */
package com.example.regretify.models.dto

data class PaginatedNotificationsDto(
    val notifications: List<NotificationDto>,
    val currentPage: Int,
    val totalPages: Int,
    val totalNotifications: Int
)
