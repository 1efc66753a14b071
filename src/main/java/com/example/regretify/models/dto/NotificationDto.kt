/*
 * Holds one notification read from JSON via Gson; the id comes from the "_id" key.
 */
package com.example.regretify.models.dto

import com.google.gson.annotations.SerializedName

/**
 * senderId holds a nested sender object rather than an id string, and may be null.
 */
data class NotificationDto(
    @SerializedName("_id") val id: String,
    val recipientId: String,
    val senderId: NotificationSenderDto?, // Nullable sender
    val type: String,
    val entityId: String,
    val entityType: String,
    val relatedRegretId: String?,
    val communityId: String?,
    val text: String,
    val isRead: Boolean,
    val createdAt: String,
    val updatedAt: String,
    val actionTimestamp: String?
)
