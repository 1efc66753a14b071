package com.example.regretify.models.domain

/**
 * Authentication request sent to the backend.
 */
data class AuthRequest(
    val username: String? = null,
    val email: String,
    val password: String
)
