/*
 * Holds one page of messages along with the current page number and the total page count.
 */
package com.example.regretify.models.dto

data class MessagesResponseDto(
    val messages: List<MessageDto>,
    val currentPage: Int,
    val totalPages: Int
)
