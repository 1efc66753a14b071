/*
 * Holds a user's profile, where every field except id and username may be null.
 */
package com.example.regretify.models.domain

data class User(
    val id: String,
    val username: String,
    val email: String?,
    val name: String?,
    val bio: String?,
    val location: String?,
    val website: String?,
    val avatar: String?,
    val coverImage: String?,
    val createdAt: String?
){
    /**
     * Uses username when name is null, empty or whitespace only; for example, name " " yields
     * username.
     */
    val displayName: String
        get() = if (name.isNullOrBlank()) username else name
}
