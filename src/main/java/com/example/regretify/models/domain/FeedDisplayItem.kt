package com.example.regretify.models.domain

/**
 * displayItemId must stay distinct across every implementing type, not just within one.
 */
interface FeedDisplayItem {
    // Un ID único para cada item
    val displayItemId: String
}
