/*
 * Pairs a username availability flag with an accompanying message string.
 */
package com.example.regretify.models.dto

data class CheckUsernameResponse(
    val available: Boolean,
    val message: String
)
