/*
 * Request body pairing a regret id with a reaction type string.
 */
package com.example.regretify.models.dto

data class ReactionRequest(
    val regretId: String,
    val type: String
)
