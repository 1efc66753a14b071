/*
 * One page of regrets; hasMore flags a further page, with no page counts given.
 */
package com.example.regretify.models.dto

data class PaginatedRegretsDto(
    val regrets: List<RegretResponse>,
    val hasMore: Boolean
)
