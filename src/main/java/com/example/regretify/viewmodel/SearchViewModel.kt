/*
 * Turns typed text into searches: onQueryChange shows the text in uiState at once and feeds a
 * query flow that is debounced by 400 ms, deduplicated and passed to performSearch. collectLatest
 * cancels a search still running when a newer query arrives. Each search asks the repository for
 * users and regrets in parallel and merges both outcomes, including error messages, into one
 * SearchState update.
 */
package com.example.regretify.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.regretify.repository.SearchRepository
import com.example.regretify.utils.ResultWrapper
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@OptIn(FlowPreview::class, ExperimentalCoroutinesApi::class)
class SearchViewModel(private val searchRepository: SearchRepository) : ViewModel() {

    private val TAG = "SearchViewModel"

    private val _uiState = MutableStateFlow(SearchState())
    val uiState: StateFlow<SearchState> = _uiState.asStateFlow()

    /**
     * Holds the raw, untrimmed text; its initial empty value passes the debounce after 400 ms and
     * so clears results once at start.
     */
    private val queryFlow = MutableStateFlow("")

    init {
        viewModelScope.launch {
            queryFlow
                .debounce(400)
                .distinctUntilChanged()
                .collectLatest { query ->
                    Log.d(TAG, "Debounced query: '$query'")
                    // Trimming happens after distinctUntilChanged, so "cat" followed by "cat "
                    // count as distinct and run the same search twice.
                    performSearch(query.trim())
                }
        }
    }

    fun onQueryChange(newQuery: String) {
        _uiState.update { it.copy(searchQuery = newQuery) }
        queryFlow.value = newQuery
    }

    private suspend fun performSearch(query: String) {
        // Blank or whitespace-only queries never reach the repository; they only reset both result
        // lists and the error.
        if (query.isBlank()) {
            Log.d(TAG, "Query is blank, clearing results.")
            _uiState.update {
                it.copy(
                    isSearching = false,
                    userResults = emptyList(),
                    regretResults = emptyList(),
                    error = null
                )
            }
            return
        }

        Log.d(TAG, "Performing search for: '$query'")
        // Runs inside collectLatest, so a newer query cancels this search before it can write.
        coroutineScope {
            _uiState.update { it.copy(isSearching = true, error = null) }
            try {
                // Both async calls start before either await, so the two lookups run at the same
                // time.
                val userSearchJob = async { searchRepository.searchUsers(query) }
                val regretSearchJob = async { searchRepository.searchRegrets(query) }

                val userResult = userSearchJob.await()
                val regretResult = regretSearchJob.await()

                Log.d(TAG, "Search results - Users: ${userResult::class.simpleName}, Regrets: ${regretResult::class.simpleName}")


                val users = if (userResult is ResultWrapper.Success) userResult.data else emptyList()
                val regrets = if (regretResult is ResultWrapper.Success) regretResult.data else emptyList()

                val userError = (userResult as? ResultWrapper.Error)?.message
                val regretError = (regretResult as? ResultWrapper.Error)?.message
                // With no errors the join gives an empty string, which ifBlank turns into null;
                // with both failing it reads "A | B".
                val combinedError = listOfNotNull(userError, regretError).joinToString(" | ").ifBlank { null }

                _uiState.update {
                    it.copy(
                        isSearching = false,
                        userResults = users,
                        regretResults = regrets,
                        error = combinedError
                    )
                }

            } catch (e: Exception) {
                // Rethrowing stops cancellation by a newer query from being treated as a failure
                // and writing an error into the state.
                if (e is CancellationException) throw e
                Log.e(TAG, "Error during search execution: ${e.message}", e)
                // The previous result lists are kept as they were; only the flag and the message
                // change.
                _uiState.update {
                    it.copy(
                        isSearching = false,
                        error = "Search failed: ${e.localizedMessage}"
                    )
                }
            }
        }
    }

    fun clearError(){
        _uiState.update { it.copy(error = null) }
    }
}
