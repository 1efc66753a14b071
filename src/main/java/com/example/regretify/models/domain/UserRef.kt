/*
 * Holds a compact reference to a user: id, username, optional name and avatar.
 */
package com.example.regretify.models.domain

data class UserRef(
    val id: String,
    val username: String,
    val name: String?,
    val avatar: String?
) {
    /**
     * Uses the same blank-name fallback to username as User.
     */
    val displayName: String
        get() = if (name.isNullOrBlank())
            username else name
}
