/*
 * Holds the single bookmarked flag returned by a bookmark toggle response.
 */
package com.example.regretify.models.dto

data class BookmarkToggleResponse(
    val bookmarked: Boolean
)
