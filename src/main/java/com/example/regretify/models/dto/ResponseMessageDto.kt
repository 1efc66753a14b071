/*
 * Body with an optional message, which is null when absent.
 */
package com.example.regretify.models.dto

data class ResponseMessageDto(
    val message: String?
)
