/*
 * Wraps a list of suggested users as one feed entry.
 */
package com.example.regretify.models.domain

/**
 * The default id is computed once from the list's hashCode, so equal lists give equal ids.
 */
data class UserSuggestionsFeedItem(
    val suggestedUsers: List<SuggestedUserDisplay>,
    override val displayItemId: String = "suggestions_feed_${suggestedUsers.hashCode()}"
) : FeedDisplayItem
