/*
 * Pairs a regret id with a reaction type name and its count.
 */
package com.example.regretify.models.domain

data class ReactionUpdate(
    val regretId: String,
    val type: String,
    val count: Int
)
