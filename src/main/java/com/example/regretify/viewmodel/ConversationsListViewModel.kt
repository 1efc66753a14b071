/*
 * Backs the conversation list screen by keeping one ConversationsListState in a StateFlow and
 * filling it from ConversationRepository. On creation it loads the list once with the loading
 * indicator shown. It then collects SocketIoManager.newMessageFlow and reloads quietly on each
 * emission. Each load result is merged into the single state object through update, and clearError
 * lets the UI dismiss a shown error.
 */
package com.example.regretify.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.regretify.network.SocketIoManager
import com.example.regretify.repository.ConversationRepository
import com.example.regretify.utils.ResultWrapper
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ConversationsListViewModel(
    private val conversationRepository: ConversationRepository,
    private val socketIoManager: SocketIoManager
) : ViewModel() {

    private val TAG = "ConversationsListVM"

    /**
     * The single source of UI state; every change goes through update, so the fields not named in
     * a copy keep their earlier values.
     */
    private val _uiState = MutableStateFlow(ConversationsListState())
    val uiState: StateFlow<ConversationsListState> = _uiState.asStateFlow()

    /**
     * The first load is started before the socket collection, so the screen fetches once even if
     * no message ever arrives.
     */
    init {
        loadConversations()
        observeNewMessages()
    }

    /**
     * Load the list of conversations from the repository.
     * @param showLoading Whether to show the loading indicator (false for silent refresh)
     */
    fun loadConversations(showLoading: Boolean = true) {
        // Each call starts its own coroutine, so when several reloads overlap, the state ends as
        // the last one to finish left it.
        viewModelScope.launch {
            // A silent refresh leaves isLoading and any shown error untouched.
            if (showLoading) {
                _uiState.update { it.copy(isLoading = true, error = null) }
            }

            // On success the whole list is replaced but an earlier error is not cleared; on
            // failure the previous list stays on screen beside the error.
            when (val result = conversationRepository.getConversations()) {
                is ResultWrapper.Success -> {
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            conversations = result.data
                        )
                    }
                    Log.d(TAG, "Loaded ${result.data.size} conversations")
                }
                is ResultWrapper.Error -> {
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            error = result.message
                        )
                    }
                    Log.e(TAG, "Error loading conversations: ${result.message}")
                }
                is ResultWrapper.Loading -> {
                }
            }
        }
    }

    private fun observeNewMessages() {
        viewModelScope.launch {
            // A new message changes a preview and the order, so the list is reloaded silently.
            socketIoManager.newMessageFlow.collect { loadConversations(showLoading = false) }
        }
    }

    /**
     * Parse timestamp string to LocalDateTime.
     */
    private fun parseTimestamp(timestamp: String?): LocalDateTime {
        // A null or unparsable string yields LocalDateTime.MIN, which compares earlier than any
        // parsed time.
        return try {
            timestamp?.let {
                LocalDateTime.parse(it, DateTimeFormatter.ISO_DATE_TIME)
            } ?: LocalDateTime.MIN
        } catch (e: Exception) {
            // If parsing fails, fall back to the minimum date
            Log.e(TAG, "Failed to parse timestamp: $timestamp", e)
            LocalDateTime.MIN
        }
    }

    fun clearError() {
        // Only the error is reset; the list and isLoading keep their values.
        _uiState.update { it.copy(error = null) }
    }
}
