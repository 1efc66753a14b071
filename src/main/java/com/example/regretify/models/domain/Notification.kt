/*
 * Immutable record of one notification for a recipient; the sender and the regret, community and
 * action-time fields may be null.
 */
package com.example.regretify.models.domain

data class Notification(
    val id: String,
    val recipientId: String,
    val sender: UserRef?,
    val type: NotificationType,
    val entityId: String,
    val entityType: String,
    val relatedRegretId: String?,
    val communityId: String?,
    val text: String,
    val isRead: Boolean,
    val createdAt: String,
    val actionTimestamp: String?
)
