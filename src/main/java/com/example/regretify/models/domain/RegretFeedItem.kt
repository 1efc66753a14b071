package com.example.regretify.models.domain

/**
 * Wraps a Regret for the feed; the display id defaults to "regret_" plus its id, e.g. "regret_42".
 */
data class RegretFeedItem(
        val regret: Regret,
        override val displayItemId: String = "regret_${regret.id}"
) : FeedDisplayItem
