/*
 * One page of group messages, with its page number and total page count.
 */
package com.example.regretify.models.dto

data class PaginatedGroupMessagesDto(
    val messages: List<GroupMessageDto>,
    val currentPage: Int,
    val totalPages: Int
)
