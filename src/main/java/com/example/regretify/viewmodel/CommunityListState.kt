/*
 * Holds the immutable screen state for the community list: my communities, discover results,
 * search query and results, and one shared error.
 */
package com.example.regretify.viewmodel

import com.example.regretify.models.domain.Community

data class CommunityListState(
    val isLoadingMyCommunities: Boolean = false,
    val myCommunities: List<Community> = emptyList(),
    val isLoadingDiscover: Boolean = false,
    val discoverCommunities: List<Community> = emptyList(),

    val error: String? = null,
    val searchQuery: String = "",
    val searchResults: List<Community> = emptyList(),
    val isSearching: Boolean = false
)
