/*
 * Records one user's role and status in a community; Gson reads id from the JSON key _id.
 */
package com.example.regretify.models.dto

import com.google.gson.annotations.SerializedName

data class MembershipDto(
    @SerializedName("_id") val id: String,
    val userId: String,
    val communityId: String,
    val role: String,
    val status: String,
    val joinedAt: String?,
    val createdAt: String,
    val updatedAt: String
)
