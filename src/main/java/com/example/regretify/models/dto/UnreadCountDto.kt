/*
 * Body of the unread notification count read by getUnreadCount.
 */
package com.example.regretify.models.dto

data class UnreadCountDto(
    val unreadCount: Int
)
