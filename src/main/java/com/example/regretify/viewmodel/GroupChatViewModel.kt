/*
 * Runs one community's group chat screen: it loads paged message history from the repository,
 * merges live messages arriving over the socket, and sends typed text through the socket, with
 * every result landing in one state flow the screen observes. Setup runs in a fixed order. The
 * socket is connected if needed, then the user id is resolved, and only then is page 1 loaded and
 * the room joined. The socket listener starts at once, alongside that work. Clearing the view
 * model leaves the room and cancels both jobs.
 */
package com.example.regretify.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.regretify.network.SocketIoManager
import com.example.regretify.repository.AuthRepository
import com.example.regretify.repository.GroupMessageRepository
import com.example.regretify.utils.ResultWrapper
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class GroupChatViewModel(
    val communityId: String,
    private val groupMessageRepository: GroupMessageRepository,
    private val socketIoManager: SocketIoManager,
    private val authRepository: AuthRepository
) : ViewModel() {

    private val TAG = "GroupChatVM"
    private val MESSAGE_PAGE_SIZE = 30

    /**
     * The state starts with communityId, and the socket filter compares incoming messages against
     * this state field rather than the constructor value.
     */
    private val _uiState = MutableStateFlow(GroupChatState(communityId = communityId))
    val uiState: StateFlow<GroupChatState> = _uiState.asStateFlow()

    /**
     * Null until the init coroutine resolves the profile, and also null if that lookup fails;
     * sendMessage refuses to send while it is null, and live messages mapped before it is set
     * compare senderId with null.
     */
    private var currentUserId: String? = null
    /**
     * Holds the running page load so that overlapping requests can be dropped.
     */
    private var loadMessagesJob: Job? = null
    private var messageListenerJob: Job? = null

    init {
        Log.d(TAG, "Initializing GroupChatViewModel for community: $communityId")
        if (!socketIoManager.isConnected()) {
            Log.d(TAG, "GroupChatViewModel init: Socket not connected, attempting connect.")
            socketIoManager.connect()
        }

        // History loading and joining the room both depend on a resolved user id; if the lookup
        // fails, neither happens and only the error is shown.
        viewModelScope.launch {
            currentUserId = getCurrentUserId()
            if (currentUserId == null) {
                _uiState.update { it.copy(isLoadingHistory = false, error = "User session error, cannot load chat.") }
                Log.e(TAG, "Failed to get current user ID for group chat.")
                return@launch
            }
            loadMessages(1)
            socketIoManager.joinCommunityChat(communityId)
        }

        observeNewGroupMessages()
    }

    /**
     * Any result other than Success, including an error, becomes null.
     */
    private suspend fun getCurrentUserId(): String? {
        return when (val userResult = authRepository.getCurrentUserProfile()) {
            is ResultWrapper.Success -> userResult.data.id
            else -> null
        }
    }

    fun loadMessages(page: Int) {
        // A call made while a load is running is dropped, not queued, even if it asks for a
        // different page.
        if (loadMessagesJob != null && loadMessagesJob?.isActive == true) {
            Log.d(TAG, "loadMessages Job is already active for page $page, skipping.")
            return
        }
        loadMessagesJob = viewModelScope.launch {
            // Page 1 sets isLoadingHistory and later pages set isLoadingMore; loadMoreMessages
            // checks both before asking for the next page.
            _uiState.update { it.copy(isLoadingHistory = page == 1, isLoadingMore = page > 1, error = null) }
            Log.d(TAG, "Loading group messages API call for $communityId, page $page")

            // Repository returns domain models
            when (val result = groupMessageRepository.getGroupMessages(communityId, page, MESSAGE_PAGE_SIZE)) {
                is ResultWrapper.Success -> {
                    val (newDomainMessages, hasMore) = result.data
                    // No mapping needed here
                    Log.d(TAG, "Loaded ${newDomainMessages.size} domain group messages for page $page. Has more: $hasMore")
                    // The list runs oldest first, as in the direct chat; live messages are appended.
                    _uiState.update { currentState ->
                        val combinedMessages = if (page == 1) {
                            // Reversing the page gives the oldest-first order the list keeps; page
                            // 1 replaces the whole list, so live messages received before it
                            // finishes are discarded.
                            newDomainMessages.reversed()
                        } else {
                            // Example: with the list at [a,b,c], a page returned as [z,y] becomes
                            // [y,z] and the result is [y,z,a,b,c].
                            newDomainMessages.reversed() + currentState.messages // Prepend the loaded page
                        }
                        // distinctBy keeps the first item with each pseudoId, so a message present
                        // in both the new page and the existing list keeps the copy from the page.
                        // currentPage and canLoadMoreMessages change only on success, so a failed
                        // page is requested again under the same number.
                        currentState.copy(
                            isLoadingMore = false,
                            isLoadingHistory = false,
                            messages = combinedMessages.distinctBy { it.pseudoId },
                            canLoadMoreMessages = hasMore,
                            currentPage = page
                        )
                    }
                }
                is ResultWrapper.Error -> {
                    Log.e(TAG, "Error loading group messages page $page: ${result.message}")
                    // Messages and paging fields stay as they were; only the flags and the error
                    // change.
                    _uiState.update { it.copy(isLoadingMore = false, isLoadingHistory = false, error = "Failed to load messages: ${result.message}") }
                }
                else -> {}
            }
        }
    }

    fun loadMoreMessages() {
        val currentState = _uiState.value
        // Example: with currentPage 2, both loading flags false and canLoadMoreMessages true, this
        // requests page 3.
        if (!currentState.isLoadingMore && !currentState.isLoadingHistory && currentState.canLoadMoreMessages) {
            Log.d(TAG, "Requesting loadMoreMessages for group chat, page: ${currentState.currentPage + 1}")
            loadMessages(currentState.currentPage + 1)
        } else {
            Log.d(TAG, "Skipping loadMoreMessages for group chat.")
        }
    }

    fun onInputTextChanged(newText: String) {
        _uiState.update { it.copy(inputText = newText) }
    }

    fun sendMessage() {
        val currentState = _uiState.value
        val textToSend = currentState.inputText.trim()
        if (textToSend.isBlank()) {
            Log.w(TAG, "Cannot send blank group message.")
            return
        }
        if (currentUserId == null) {
            Log.e(TAG, "Cannot send message, current user ID is null.")
            _uiState.update { it.copy(error = "Cannot send message, user session error.")}
            return
        }

        Log.d(TAG, "Attempting to send group message to community $communityId")
        // The input is cleared before sending, and the message is not added to the list here; the
        // list only grows from loaded pages and from the socket flow.
        _uiState.update { it.copy(inputText = "") }
        socketIoManager.sendGroupMessage(communityId, textToSend)
    }

    private fun observeNewGroupMessages() {
        // Cancelling any earlier collector keeps a single listener, so one socket message cannot
        // be applied twice.
        messageListenerJob?.cancel()
        messageListenerJob = viewModelScope.launch {
            socketIoManager.newGroupMessageFlow
                .filter { it.communityId == _uiState.value.communityId } // Filter for current community
                // Mark messages sent by the current user
                .map { domainMessageFromSocket ->
                    domainMessageFromSocket.copy(isSentByCurrentUser = domainMessageFromSocket.senderId == currentUserId)
                }
                .collect { newDisplayMessage -> // This IS the domain GroupMessage
                    Log.d(TAG, "Mapped new group message via socket for this community: ${newDisplayMessage.pseudoId}")
                    _uiState.update { currentState ->
                        if (currentState.messages.none { it.pseudoId == newDisplayMessage.pseudoId }) {
                            currentState.copy(messages = currentState.messages + newDisplayMessage)
                        } else {
                            Log.d(TAG, "Group Message ${newDisplayMessage.pseudoId} already exists in state.")
                            currentState
                        }
                    }
                }
        }
    }

    fun clearError() {
        _uiState.update { it.copy(error = null) }
    }

    override fun onCleared() {
        super.onCleared()
        Log.d(TAG, "ViewModel cleared for group chat: $communityId, leaving room.")
        // Leaves the room on the socket before cancelling the local jobs that read from it.
        socketIoManager.leaveCommunityChat(communityId)
        messageListenerJob?.cancel()
        loadMessagesJob?.cancel()
    }
}
