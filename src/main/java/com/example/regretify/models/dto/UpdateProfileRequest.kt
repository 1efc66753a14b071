package com.example.regretify.models.dto

// DTO for updating user profile data
data class UpdateProfileRequest(
    val name: String? = null,
    val username: String? = null,
    val email: String? = null,
    val bio: String? = null,
    val location: String? = null,
    val website: String? = null
)
