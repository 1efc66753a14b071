/*
 * Models a returned comment: Gson fills id from JSON "_id", and regretId holds a regret reference
 * object, not an id string.
 */
package com.example.regretify.models.dto

import com.google.gson.annotations.SerializedName

data class CommentResponse(
    @SerializedName("_id")
    val id: String,
    val regretId: PopulatedRegretRefDto,
    val userId: UserRefDto?,
    val text: String,
    val parentId: String? = null,
    val createdAt: String,
    val updatedAt: String
)
