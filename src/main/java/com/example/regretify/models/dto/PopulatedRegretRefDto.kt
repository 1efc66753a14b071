/*
 * Reference to a regret that keeps only its id, read from JSON "_id".
 */
package com.example.regretify.models.dto

import com.google.gson.annotations.SerializedName

data class PopulatedRegretRefDto(
    @SerializedName("_id") val id: String
)
