/*
 * Drives the community list screen through one CommunityListState flow that every action changes
 * by copy. Construction loads the user's communities and starts collecting a private query flow.
 * After a 500 ms pause, queries of two or more characters start a search in its own job, which
 * replaces the previous one. Loads, searches and discover all share the single error field, so
 * whichever fails last sets it.
 */
package com.example.regretify.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.regretify.repository.CommunityRepository
import com.example.regretify.repository.SearchRepository
import com.example.regretify.utils.ResultWrapper
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CommunityListViewModel(
    private val communityRepository: CommunityRepository,
    private val searchRepository: SearchRepository
) : ViewModel() {

    private val TAG = "CommunityListVM"
    /**
     * Every change goes through update with copy, so coroutines writing different fields at once
     * don't overwrite each other.
     */
    private val _uiState = MutableStateFlow(CommunityListState())
    val uiState: StateFlow<CommunityListState> = _uiState.asStateFlow()

    /**
     * Kept apart from uiState.searchQuery so the text field updates at once while searches see
     * only the debounced value.
     */
    private val _searchQueryFlow = MutableStateFlow("") // Internal flow for debouncing search
    // The running search; a newer query or a cleared one cancels it, so it can't write stale results.
    private var searchJob: Job? = null

    init {
        loadMyCommunities()

        // Observe search query changes with debounce
        viewModelScope.launch {
            _searchQueryFlow
                .debounce(500L) // Wait for 500ms after last keystroke
                .distinctUntilChanged() // Only emit if the debounced value is different
                .collectLatest { query ->
                    if (query.length >= 2) { // Minimum 2 chars to search
                        // performCommunitySearch launches its own job, so collectLatest cancelling
                        // this block doesn't stop a running search; searchJob does that.
                        performCommunitySearch(query)
                    } else {
                        // Clear search results if query is too short
                        searchJob?.cancel()
                        // isSearching is reset here because the cancelled search never reaches its
                        // own reset.
                        _uiState.update { it.copy(searchResults = emptyList(), isSearching = false) }
                    }
                }
        }
    }

    fun onSearchQueryChanged(query: String) {
        _uiState.update { it.copy(searchQuery = query) }
        _searchQueryFlow.value = query // Emit to debounce flow
    }

    private fun performCommunitySearch(query: String) {
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            // Set inside the new job, so after an older search is cancelled the flag stays true
            // until this one finishes.
            _uiState.update { it.copy(isSearching = true, error = null) } // Clear previous general error on new search
            when (val result = searchRepository.searchCommunities(query)) {
                is ResultWrapper.Success -> {
                    _uiState.update {
                        it.copy(
                            searchResults = result.data,
                            isSearching = false
                        )
                    }
                }
                is ResultWrapper.Error -> {
                    _uiState.update {
                        it.copy(
                            error = result.message, // Show search-specific error
                            searchResults = emptyList(),
                            isSearching = false
                        )
                    }
                }
                else -> {
                    // Any other ResultWrapper case only stops the indicator and keeps the previous
                    // results.
                    _uiState.update { it.copy(isSearching = false) }
                }
            }
        }
    }

    fun loadMyCommunities(showLoading: Boolean = true) {
        viewModelScope.launch {
            if (showLoading) {
                // With showLoading false, no spinner is shown and an existing error is not
                // cleared.
                _uiState.update { it.copy(isLoadingMyCommunities = true, error = null) }
            }
            when (val result = communityRepository.getMyCommunities()) {
                is ResultWrapper.Success -> {
                    _uiState.update {
                        it.copy(
                            isLoadingMyCommunities = false,
                            myCommunities = result.data,
                        )
                    }
                }
                is ResultWrapper.Error -> {
                    _uiState.update { it.copy(isLoadingMyCommunities = false, error = result.message) }
                    // The error code goes only to the log; the state keeps just the message.
                    Log.e(TAG, "Error in loadMyCommunities: ${result.message}, Code: ${result.code}")
                }
                else -> {}
            }
        }
    }


    /**
     * The community search with an empty query; page is not sent, the search has no paging.
     */
    fun loadDiscoverCommunities(page: Int = 1) {
        viewModelScope.launch {
            // Unlike the other loads, this leaves any earlier error in place until something else
            // resets it.
            _uiState.update { it.copy(isLoadingDiscover = true) }
            when (val result = searchRepository.searchCommunities("")) {
                is ResultWrapper.Success -> _uiState.update { it.copy(isLoadingDiscover = false, discoverCommunities = result.data) }
                is ResultWrapper.Error -> _uiState.update { it.copy(isLoadingDiscover = false, error = result.message) }
                else -> _uiState.update { it.copy(isLoadingDiscover = false) }
            }
        }
    }

    fun clearError() {
        _uiState.update { it.copy(error = null) }
    }

    fun refreshAll() {
        loadMyCommunities()
        // This search skips the debounce and the two-character minimum, so a one-letter query is
        // searched too.
        if (_uiState.value.searchQuery.isNotBlank()){
            performCommunitySearch(_uiState.value.searchQuery)
        }
    }
}
