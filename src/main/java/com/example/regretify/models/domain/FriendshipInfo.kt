package com.example.regretify.models.domain

// Información del estado de amistad con otro usuario
data class FriendshipInfo(
    val friendshipId: String,
    val friend: User, // Los datos del otro usuario
    val status: FriendshipStatus,
    val actionUserId: String // ID del usuario que inició la acción de amistad
)
