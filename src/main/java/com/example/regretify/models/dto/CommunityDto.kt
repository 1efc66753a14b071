/*
 * Holds one community record read through Gson: the JSON key "_id" fills id, and only icon and
 * banner may be null.
 */
package com.example.regretify.models.dto

import com.google.gson.annotations.SerializedName

data class CommunityDto(
    @SerializedName("_id") val id: String,
    val name: String,
    val description: String,
    val creator: UserRefDto,
    val joinType: String,
    val icon: String?,
    val banner: String?,
    val memberCount: Int,
    val createdAt: String,
    val updatedAt: String
)
