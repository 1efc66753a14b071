package com.example.regretify.viewmodel

import com.example.regretify.models.domain.User

/**
 * Data class to represent the complete UI state for all authentication screens
 * (Login, Register, and Launch).
 */
data class AuthScreenState(
    // --- General Async Status ---

    // True if an async authentication operation (login, register, or check/logout) is running.
    val isLoading: Boolean = false,

    // Holds any error message that occurred during authentication.
    val error: String? = null,

    // --- Managed Screen Navigation Flags ---

    // Holds the user object immediately after a successful login (used for setting the session).
    val loggedInUser: User? = null,

    // True if the login/registration was successful.
    val isLoginSuccess: Boolean = false,

    // --- Launch Screen Status Flags ---

    // True once the initial startup check of the authentication token is complete.
    val checkStatusComplete: Boolean = false,

    // Whether the user's profile is complete; null while unknown.
    val isProfileComplete: Boolean? = null
)
