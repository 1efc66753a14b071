/*
 * Holds a user's profile details alongside a token and a profile-complete flag; Gson fills id from
 * the JSON "_id" key, and nullable fields accept null.
 */
package com.example.regretify.models.dto

import com.google.gson.annotations.SerializedName

data class AuthResponse(
    @SerializedName("_id")
    val id: String,
    val name: String?,
    val username: String,
    val email: String,
    val token: String,
    val bio: String?,
    val location: String?,
    val website: String?,
    val avatar: String?,
    val coverImage: String?,
    val createdAt: String?,
    val isProfileComplete: Boolean
)
