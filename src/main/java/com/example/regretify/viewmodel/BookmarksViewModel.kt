/*
 * Keeps the bookmarks screen state in one StateFlow, loading the bookmark list as soon as the view
 * model is created. loadBookmarks sets the loading flag, asks the bookmark repository and, on
 * success, stores the list and then starts a second coroutine that fetches the user's reaction for
 * each listed regret. Errors go into the state's error field until clearError empties it.
 * toggleBookmark drops an entry from the list at once and puts it back if the repository call
 * fails, while toggleReaction does nothing.
 */
package com.example.regretify.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.regretify.models.domain.Regret
import com.example.regretify.repository.BookmarkRepository
import com.example.regretify.repository.ReactionRepository
import com.example.regretify.utils.ResultWrapper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class BookmarksViewModel(
    private val bookmarkRepository: BookmarkRepository,
    private val reactionRepository: ReactionRepository
) : ViewModel() {

    /**
     * Only this class writes the mutable flow; the UI reads the read-only uiState view of it.
     */
    private val _uiState = MutableStateFlow(BookmarksState())
    val uiState: StateFlow<BookmarksState> = _uiState.asStateFlow()

    init {
        loadBookmarks()
    }

    fun loadBookmarks() {
        viewModelScope.launch {
            // Resetting error here means a retry never keeps showing the message from an earlier
            // failed load.
            _uiState.update { it.copy(isLoading = true, error = null) }

            when (val result = bookmarkRepository.getMyBookmarks()) {
                is ResultWrapper.Success -> {
                    val bookmarks = result.data
                    _uiState.update { 
                        it.copy(
                            isLoading = false,
                            bookmarks = bookmarks
                        )
                    }
                    // Load user reactions for each regret
                    if (bookmarks.isNotEmpty()) {
                        // The list is published before reactions are fetched, so it can show while
                        // isLoadingReactions is still true.
                        loadUserReactions(bookmarks.map { it.id })
                    }
                }
                is ResultWrapper.Error -> {
                    _uiState.update { 
                        it.copy(
                            isLoading = false,
                            error = result.message
                        )
                    }
                }
                is ResultWrapper.Loading -> {}
            }
        }
    }

    private fun loadUserReactions(regretIds: List<String>) {
        if (regretIds.isEmpty()) return

        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingReactions = true) }
            // Ids whose call failed or returned Loading get no key, while a successful call may
            // store null. The finished map replaces userReactions rather than merging into it.
            val reactions = mutableMapOf<String, String?>()
            
            // Requests run one after another in this coroutine, so three bookmarks mean three
            // awaited calls before one state update.
            regretIds.forEach { regretId ->
                val reactionResult = reactionRepository.getUserReactionForRegret(regretId)
                if (reactionResult is ResultWrapper.Success) {
                    reactions[regretId] = reactionResult.data
                } else if (reactionResult is ResultWrapper.Error) {
                    Log.w("BookmarksVM", "Failed to get user reaction for $regretId: ${reactionResult.message}")
                }
            }
            _uiState.update { 
                it.copy(
                    userReactions = reactions,
                    isLoadingReactions = false
                )
            }
        }
    }

    /**
     * Toggle reaction on a regret — no-op.
     * Bookmarks are in VIEW mode only. No local optimistic update.
     */
    fun toggleReaction(regretId: String, type: String) {
        // VIEW mode: reactions are visible but NOT interactive
    }

    fun toggleBookmark(regretId: String) {
        // This snapshot, taken before the removal, is what the error branch uses to restore the
        // entry's position.
        val currentBookmarks = _uiState.value.bookmarks
        
        // Remove from list immediately
        _uiState.update { 
            it.copy(
                bookmarks = currentBookmarks.filter { r -> r.id != regretId }
            )
        }

        // On Success the already-removed state stands; a Loading result changes nothing.
        viewModelScope.launch {
            when (val result = bookmarkRepository.toggleBookmark(regretId)) {
                is ResultWrapper.Success -> {
                    // Confirmed removal
                }
                is ResultWrapper.Error -> {
                    // Restore if failed
                    _uiState.update { 
                        // Puts this regret back in its place in the list captured before the
                        // removal; other removals made while the request ran stay.
                        it.copy(
                            bookmarks = currentBookmarks.filter { r -> r.id == regretId || it.bookmarks.any { b -> b.id == r.id } },
                            error = "Failed to remove bookmark"
                        )
                    }
                }
                is ResultWrapper.Loading -> {}
            }
        }
    }

    /**
     * Only the error field is cleared; bookmarks and reactions stay as they are.
     */
    fun clearError() {
        _uiState.update { it.copy(error = null) }
    }
}
