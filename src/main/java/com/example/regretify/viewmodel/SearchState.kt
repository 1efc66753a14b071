/*
 * Holds one immutable snapshot of a search: the query, a loading flag, user and regret results,
 * and an optional error.
 */
package com.example.regretify.viewmodel

import com.example.regretify.models.domain.Regret
import com.example.regretify.models.domain.User

/**
 * The defaults describe an idle, empty search with no error, and copy() derives each updated
 * state.
 */
data class SearchState(
    val searchQuery: String = "",
    val isSearching: Boolean = false,
    val userResults: List<User> = emptyList(),
    val regretResults: List<Regret> = emptyList(),
    val error: String? = null
)
