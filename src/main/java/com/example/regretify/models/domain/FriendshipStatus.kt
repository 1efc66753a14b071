package com.example.regretify.models.domain

// Estados posibles para la relación de amistad en la UI
enum class FriendshipStatus {
    NONE,
    PENDING_SENT,
    PENDING_RECEIVED,
    FRIENDS,
    BLOCKED,
    SELF,
    /**
     * LOADING and ERROR describe the status lookup itself, not a relationship between users.
     */
    LOADING,
    ERROR
}
