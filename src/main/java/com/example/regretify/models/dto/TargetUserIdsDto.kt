/*
 * Body wrapping a list of target user id strings.
 */
package com.example.regretify.models.dto

data class TargetUserIdsDto(
    val targetUserIds: List<String>
)
