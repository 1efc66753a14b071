package com.example.regretify.models.domain

/**
 * Error body of a failed API call; message is null when the body has none.
 */
data class ApiErrorResponse(
    val message: String?
)
