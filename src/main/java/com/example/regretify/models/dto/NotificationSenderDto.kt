/*
 * Sender nested in a notification; Gson reads its id from the "_id" key.
 */
package com.example.regretify.models.dto

import com.google.gson.annotations.SerializedName

data class NotificationSenderDto(
    @SerializedName("_id") val id: String,
    val name: String?,
    val username: String,
    val avatar: String?
)
