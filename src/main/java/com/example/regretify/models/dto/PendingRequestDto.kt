/*
 * A pending membership request: membership id, requesting user, and request time as text.
 */
package com.example.regretify.models.dto

data class PendingRequestDto(
    val membershipId: String,
    val user: UserRefDto,
    val requestedAt: String
)
