/*
 * Groups the name, description and join-type strings used to create a community.
 */
package com.example.regretify.models.dto

data class CommunityCreateDto(
    val name: String,
    val description: String,
    val joinType: String
)
