/*
 * Runs one chat screen. It settles on a conversation id, either the one it was given or one found
 * or created for the recipient. It then loads the history in pages, joins the socket room, merges
 * live socket messages and sends typed text over the socket. All of this flows through the single
 * ChatState in _uiState. Init starts the current-user lookup, which leads on to
 * determineConversationIdAndLoad, loadMessages, the room join and the recipient details. The
 * message and error listeners run alongside that chain, and onCleared leaves the room.
 */
package com.example.regretify.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.regretify.network.SocketIoManager
import com.example.regretify.repository.AuthRepository
import com.example.regretify.repository.ConversationRepository
import com.example.regretify.repository.UserRepository
import com.example.regretify.utils.ResultWrapper
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * At least one of recipientId and initialConversationId must be non-blank. If both are blank, init
 * only sets an error: it connects no socket and starts no listeners.
 */
class ChatViewModel(
    private val recipientId: String?,
    private val initialConversationId: String?,
    private val conversationRepository: ConversationRepository,
    private val socketIoManager: SocketIoManager,
    private val authRepository: AuthRepository,
    private val userRepository: UserRepository
) : ViewModel() {

    private val TAG = "ChatViewModel"

    /**
     * Set once by the init coroutine and null until the profile lookup succeeds. The live-message
     * mapper and the self-send check in sendMessage read it at the moment they run.
     */
    private var currentUserId: String? = null

    fun getRecipientId(): String? = this.recipientId
    /**
     * A page that returns exactly this many messages means more may exist. For example, 30 results
     * set canLoadMoreMessages to true and 12 set it to false. A history of exactly 60 needs a
     * third, empty fetch before it stops.
     */
    private val MESSAGE_PAGE_SIZE = 30

    /**
     * A null recipientId becomes an empty one in the state, so sendMessage sends nothing rather
     * than address a receiver that doesn't exist.
     */
    private val _uiState = MutableStateFlow(ChatState(recipientId = recipientId.orEmpty()))
    val uiState: StateFlow<ChatState> = _uiState.asStateFlow()

    private var messageListenerJob: Job? = null
    /**
     * Kept so that loadMessages can refuse to start a second fetch while one is running, and so
     * that onCleared can cancel it.
     */
    private var loadMessagesJob: Job? = null

    init {
        initChat()
    }

    // A function rather than the init block itself, since init may not return early.
    private fun initChat() {
        Log.d(TAG, "Initializing ChatViewModel - Recipient: '$recipientId', InitialConvoId: '$initialConversationId'")
        if (recipientId.isNullOrBlank() && initialConversationId.isNullOrBlank()) {
            _uiState.update { it.copy(error = "Recipient or Conversation ID missing") }
            Log.e(TAG, "Cannot initialize ChatViewModel: IDs missing")
            return
        }
        // The ViewModel connects only when the socket is not connected yet, so a connection opened
        // elsewhere is reused.
        if (!socketIoManager.isConnected()) {
            Log.d(TAG, "ChatViewModel init: Socket not connected, attempting connect.")
            socketIoManager.connect()
        }
        // The user id must be known before the conversation lookup, so both run in this one
        // coroutine, one after the other.
        viewModelScope.launch {
            currentUserId = getCurrentUserId()
            if (currentUserId == null) {
                _uiState.update { it.copy(error = "Cannot determine current user") }
                Log.e(TAG, "Failed to get current user ID")
            } else {
                Log.d(TAG, "Current User ID found: $currentUserId")
                determineConversationIdAndLoad()
            }
        }
        // Starts straight away, so live messages may arrive before the conversation id is set.
        // Each one is checked against the state's id when it arrives.
        observeNewMessages()
        // A message the server refused (message_error) shows like the other chat errors.
        viewModelScope.launch {
            socketIoManager.messageErrorFlow.collect { error -> _uiState.update { it.copy(error = error) } }
        }
    }

    /**
     * Each early exit clears both loading flags and sets an error, so the screen doesn't spin
     * forever.
     */
    private suspend fun determineConversationIdAndLoad() {
        if (currentUserId == null) {
            Log.e(TAG, "Cannot determineConversationIdAndLoad without currentUserId")
            _uiState.update {
                it.copy(
                    isLoadingHistory = false,
                    isLoadingConversationId = false,
                    error = "User session error."
                )
            }
            return
        }

        if (!initialConversationId.isNullOrBlank()) {
            Log.d(TAG, "Using provided valid conversation ID: $initialConversationId")
            _uiState.update { it.copy(conversationId = initialConversationId, error = null) }
            // loadMessages launches its own job and returns at once, so the room is joined while
            // the history is still loading.
            loadMessages(initialConversationId, 1)
            socketIoManager.joinConversation(initialConversationId)
        } else if (!recipientId.isNullOrBlank()) {
            Log.d(TAG, "Finding/creating conversation for recipient: $recipientId")
            _uiState.update { it.copy(isLoadingConversationId = true, error = null) }
            when (val result = conversationRepository.findOrCreateConversation(recipientId)) {
                is ResultWrapper.Success -> {
                    val newConversationId = result.data
                    Log.d(TAG, "Found/Created conversation ID: $newConversationId")
                    _uiState.update {
                        it.copy(
                            isLoadingConversationId = false,
                            conversationId = newConversationId,
                            error = null
                        )
                    }
                    loadMessages(newConversationId, 1)
                    socketIoManager.joinConversation(newConversationId)
                }
                is ResultWrapper.Error -> {
                    Log.e(TAG, "Failed to find/create conversation: ${result.message}")
                    _uiState.update {
                        it.copy(
                            isLoadingHistory = false,
                            isLoadingConversationId = false,
                            error = "Failed to start chat: ${result.message}"
                        )
                    }
                    return
                }
                // A Loading result changes no state, and execution goes on to the
                // recipient-details step below.
                ResultWrapper.Loading -> {}
            }
        } else {
            Log.e(TAG, "Cannot determine conversation ID - IDs missing.")
            _uiState.update {
                it.copy(
                    isLoadingHistory = false,
                    isLoadingConversationId = false,
                    error = "Cannot load chat."
                )
            }
            return
        }
        // When the chat was opened by conversation id alone, username and avatar stay unset.
        if (!recipientId.isNullOrBlank()) {
            loadRecipientDetails(recipientId)
        } else {
            Log.w(TAG, "Recipient ID is blank/null, cannot load recipient details.")
        }
    }

    private suspend fun getCurrentUserId(): String? {
        val userResult = authRepository.getCurrentUserProfile()
        // Any result that is not Success, or one with no profile, yields null, and initChat then
        // reports that the user could not be determined.
        return (userResult as? ResultWrapper.Success)?.data?.id
    }

    /**
     * Runs in its own coroutine, so determineConversationIdAndLoad returns without waiting for the
     * profile.
     */
    private fun loadRecipientDetails(idToLoad: String) {
        viewModelScope.launch {
            Log.d(TAG, "Loading recipient details for ID: $idToLoad")
            when (val profileResult = userRepository.getPublicUserProfile(idToLoad)) {
                is ResultWrapper.Success -> {
                    val recipientUser = profileResult.data
                    _uiState.update {
                        it.copy(
                            recipientUsername = recipientUser?.username,
                            recipientAvatar = recipientUser?.avatar
                        )
                    }
                    Log.d(TAG, "Recipient details loaded: ${recipientUser?.username}")
                }
                is ResultWrapper.Error -> {
                    Log.e(TAG, "Failed to load recipient details for $idToLoad: ${profileResult.message}")
                    // Keeps an error that is already showing rather than replacing it with this
                    // less important one.
                    _uiState.update { it.copy(error = it.error ?: "Couldn't load recipient info") }
                }
                ResultWrapper.Loading -> {}
            }
        }
    }

    /**
     * Page 1 replaces the message list and later pages are put in front of it. Callers outside
     * this class normally go through loadMoreMessages, which works out the next page.
     */
    fun loadMessages(conversationId: String?, page: Int) {
        if (conversationId.isNullOrBlank()) {
            Log.w(TAG, "Cannot load messages, conversationId is null or blank")
            // The flag cleared depends on page, matching the flag set below.
            if (page == 1) {
                _uiState.update { it.copy(isLoadingHistory = false) }
            } else {
                _uiState.update { it.copy(isLoadingMore = false) }
            }
            return
        }

        // A request made while another is running is dropped, not queued. For example, a page-2
        // request made during the page-1 load is ignored.
        if (loadMessagesJob?.isActive == true) {
            Log.d(TAG, "loadMessages Job is already active, skipping new request for page $page.")
            return
        }

        loadMessagesJob = viewModelScope.launch {
            // Page 1 drives isLoadingHistory and later pages drive isLoadingMore; loadMoreMessages
            // checks both flags.
            _uiState.update { it.copy(isLoadingHistory = (page == 1), isLoadingMore = (page > 1), error = null) }
            Log.d(TAG, "Loading messages API call for $conversationId, page $page")

            when (val result = conversationRepository.getMessages(conversationId, page, MESSAGE_PAGE_SIZE)) {
                is ResultWrapper.Success -> {
                    val newMessages = result.data
                    // A full page is the only sign that more may follow, because the response
                    // carries no total count.
                    val canLoadMore = newMessages.size == MESSAGE_PAGE_SIZE
                    Log.d(TAG, "Loaded ${newMessages.size} domain messages for page $page. Can load more: $canLoadMore")

                    // The list runs oldest first: pages come newest first and page 1 holds the
                    // newest messages, so each page is reversed; live messages are appended.
                    _uiState.update { currentState ->
                        val combinedMessages = if (page == 1) {
                            newMessages.reversed()
                        } else {
                            // Example: page 1 returns m60..m31, which becomes m31..m60. Page 2
                            // returns m30..m1, which becomes m1..m30, and that is followed by
                            // m31..m60 plus any live messages appended since.
                            newMessages.reversed() + currentState.messages
                        }
                        // distinctBy keeps the first copy of each id, so when pages overlap, the
                        // older page's copy stays and the later duplicate is dropped. currentPage
                        // only moves forward on success.
                        currentState.copy(
                            isLoadingMore = false,
                            isLoadingHistory = false,
                            messages = combinedMessages.distinctBy { it.id },
                            canLoadMoreMessages = canLoadMore,
                            currentPage = page
                        )
                    }
                }
                is ResultWrapper.Error -> {
                    // currentPage and canLoadMoreMessages are left unchanged, so the next
                    // loadMoreMessages asks for the same page again.
                    Log.e(TAG, "Error loading messages page $page: ${result.message}")
                    _uiState.update {
                        it.copy(
                            isLoadingMore = false,
                            isLoadingHistory = false,
                            error = "Failed to load messages: ${result.message}"
                        )
                    }
                }
                ResultWrapper.Loading -> { }
            }
        }
    }

    /**
     * Asks for currentPage + 1 only when nothing is loading, the last page was full and a
     * conversation id exists. Otherwise it does nothing but log.
     */
    fun loadMoreMessages() {
        val currentState = _uiState.value
        if (!currentState.isLoadingMore && !currentState.isLoadingHistory && currentState.canLoadMoreMessages && !currentState.conversationId.isNullOrBlank()) {
            val nextPage = currentState.currentPage + 1
            Log.d(TAG, "Requesting loadMoreMessages for page: $nextPage")
            loadMessages(currentState.conversationId, nextPage)
        } else {
            Log.d(TAG, "Skipping loadMoreMessages: isLoadingMore=${currentState.isLoadingMore}, isLoadingHistory=${currentState.isLoadingHistory}, canLoadMore=${currentState.canLoadMoreMessages}, convoIdBlank=${currentState.conversationId.isNullOrBlank()}")
        }
    }

    fun onInputTextChanged(newText: String) {
        _uiState.update { it.copy(inputText = newText) }
    }

    fun sendMessage() {
        val currentState = _uiState.value
        // Surrounding whitespace is removed before sending, and whitespace-only input sends
        // nothing.
        val textToSend = currentState.inputText.trim()
        val convoId = currentState.conversationId
        val receiver = currentState.recipientId

        if (textToSend.isNotBlank() && !convoId.isNullOrBlank() && !receiver.isNullOrBlank()) {
            // Refuses to send when the recipient is the signed-in user. The input text is kept so
            // it can be edited.
            if (receiver == currentUserId) {
                Log.w(TAG, "Attempting to send message to self (recipientId == currentUserId)")
                _uiState.update { it.copy(error = "Cannot send message to yourself.") }
                return
            }

            Log.d(TAG, "Attempting to send message to $receiver in convo $convoId")
            // The input is cleared before the send, and no local copy is added to the list. The
            // message shows up only if it comes back through newMessageFlow. A server refusal
            // arrives through messageErrorFlow, and the text is not restored.
            _uiState.update { it.copy(inputText = "") }
            socketIoManager.sendMessage(receiver, textToSend, convoId)
        } else {
            Log.w(TAG, "Cannot send message - invalid data. Text: '$textToSend', ConvoID: '$convoId', Recipient: '$receiver'")
        }
    }

    private fun observeNewMessages() {
        // Cancels any earlier listener first, so a repeated call never leaves two collectors
        // adding the same messages.
        messageListenerJob?.cancel()
        messageListenerJob = viewModelScope.launch {
            socketIoManager.newMessageFlow
                .filter { messageDto ->
                    messageDto.conversationId == _uiState.value.conversationId
                }
                .mapNotNull { dto ->
                    SocketIoManager.MessageMapper.mapDtoToDomain(dto, currentUserId)
                }
                .collect { newMessageDomain ->
                    Log.d(TAG, "Mapped new message via socket for this conversation: ${newMessageDomain.id}")
                    // Appends to the end, the newest end of the oldest-first list. Appending is
                    // skipped when the id is already present, for example when the message came in
                    // with a history page.
                    _uiState.update { currentState ->
                        if (currentState.messages.none { it.id == newMessageDomain.id }) {
                            val updatedMessages = currentState.messages + newMessageDomain
                            currentState.copy(messages = updatedMessages)
                        } else {
                            Log.d(TAG, "Domain Message ${newMessageDomain.id} already exists in state.")
                            currentState
                        }
                    }
                }
        }
    }

    /**
     * Only the error is cleared. Loading flags and messages are left as they are.
     */
    fun clearError() {
        _uiState.update { it.copy(error = null) }
    }

    override fun onCleared() {
        super.onCleared()
        // The conversation id is read from the state, so the room that was actually joined is the
        // one left, whichever way its id was found.
        val currentConvoId = _uiState.value.conversationId
        if (!currentConvoId.isNullOrBlank()) {
            Log.d(TAG, "ViewModel cleared, leaving conversation room: $currentConvoId")
            socketIoManager.leaveConversation(currentConvoId)
        }
        // viewModelScope is cancelled on clearing anyway, so these calls just stop both jobs
        // explicitly alongside leaving the room.
        messageListenerJob?.cancel()
        loadMessagesJob?.cancel()
    }
}
