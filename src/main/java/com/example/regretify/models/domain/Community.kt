/*
 * Holds a community's details, creator info, join rule and member count; only icon, banner and
 * creator avatar may be null.
 */
package com.example.regretify.models.domain

data class Community(
    val id: String,
    val name: String,
    val description: String,
    val creatorUsername: String,
    val creatorAvatar: String?,
    val creatorId: String,

    val joinType: CommunityJoinType,

    val icon: String?,
    val banner: String?,

    val memberCount: Int,
    val createdAt: String
)
