/*
 * Wraps the ID token string used for a Google sign-in.
 */
package com.example.regretify.models.dto

data class GoogleSignInRequest(
    val id_token: String
)
