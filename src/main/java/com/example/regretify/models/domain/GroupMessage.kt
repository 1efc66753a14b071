/*
 * One community chat message; unless given, pseudoId is built from creation-time millis, a hyphen
 * and senderId.
 */
package com.example.regretify.models.domain

data class GroupMessage(
    val communityId: String,
    val senderId: String,
    val senderUsername: String,
    val senderAvatar: String?,
    val text: String,
    val timestamp: String,
    val isSentByCurrentUser: Boolean,
    val pseudoId: String = "${System.currentTimeMillis()}-$senderId"
)
