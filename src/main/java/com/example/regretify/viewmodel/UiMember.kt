/*
 * Immutable member row for the UI; only id, username and avatar are required.
 */
package com.example.regretify.viewmodel

data class UiMember(
    val id: String,
    val username: String,
    val avatar: String?,
    val role: String? = null,
    val joinedAt: String? = null,
    val membershipId: String? = null,
    val requestedAt: String? = null
)
