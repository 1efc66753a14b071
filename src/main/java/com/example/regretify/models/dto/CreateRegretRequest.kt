/*
 * Request body with required text; category and year are nullable and have no defaults.
 */
package com.example.regretify.models.dto

data class CreateRegretRequest(
    val text: String,
    val category: String?,
    val year: Int?,
)
