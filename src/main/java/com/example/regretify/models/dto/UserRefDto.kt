/*
 * Carries a short user reference; Gson maps the JSON key "_id" onto id.
 */
package com.example.regretify.models.dto

import com.google.gson.annotations.SerializedName

data class UserRefDto(
    @SerializedName("_id") val id: String,
    val name: String?,
    val username: String,
    val avatar: String?
)
