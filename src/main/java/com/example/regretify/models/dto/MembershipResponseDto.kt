/*
 * Pairs a status string with a membership record that may be null.
 */
package com.example.regretify.models.dto

data class MembershipResponseDto(
    val status: String,
    val membership: MembershipDto?
)
