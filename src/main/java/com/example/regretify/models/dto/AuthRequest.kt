package com.example.regretify.models.dto

/**
 * username and name default to null, so a request can be built from email and password alone.
 */
data class AuthRequest(
    val username: String? = null,
    val name: String? = null,   // full name, sent to backend as "name"
    val email: String,
    val password: String
)
