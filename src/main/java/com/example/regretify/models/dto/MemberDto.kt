/*
 * Pairs a user reference with that user's role and an optional join time.
 */
package com.example.regretify.models.dto

data class MemberDto(
    val user: UserRefDto,
    val role: String,
    val joinedAt: String?
)
