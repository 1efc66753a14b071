/*
 * Enumerates the kinds a Notification's type can take, grouped into comment, friend, chat and
 * community events.
 */
package com.example.regretify.models.domain

// --- Notification Domain Model ---
enum class NotificationType {
    NEW_COMMENT, NEW_REPLY, NEW_REACTION,
    FRIEND_REQUEST_RECEIVED, FRIEND_REQUEST_ACCEPTED,
    NEW_CHAT_MESSAGE,
    COMMUNITY_JOIN_REQUEST, COMMUNITY_REQUEST_APPROVED, COMMUNITY_REQUEST_REJECTED,
    UNKNOWN
}
