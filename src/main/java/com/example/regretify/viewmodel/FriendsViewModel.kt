/*
 * Keeps the friends screen state as one immutable snapshot in a MutableStateFlow and changes it
 * only through copy-based updates. The load functions each launch a coroutine that sets their own
 * loading flag, call the friend or user repository, then clear the flag and store either the data
 * or the error message. Accept, reject, cancel, remove and send change the state first, then call
 * the repository, and on Error put back the earlier list and set an error. currentUserId is filled
 * by the init coroutine and is only checked for null, by loadSuggestions, sendFriendRequest and
 * refreshSuggestionStatus. Suggestion statuses are looked up per user, and after a send or cancel
 * they are refreshed by user id.
 */
package com.example.regretify.viewmodel

import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.example.regretify.models.domain.FriendshipInfo
import com.example.regretify.models.domain.FriendshipStatus
import com.example.regretify.models.domain.SuggestedUserDisplay
import com.example.regretify.repository.AuthRepository
import com.example.regretify.repository.FriendRepository
import com.example.regretify.repository.UserRepository
import com.example.regretify.utils.ResultWrapper

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Needs the friend repository for friendship lists and actions, the user repository for
 * suggestions, and the auth repository only to resolve the signed-in profile once, in init.
 */
class FriendsViewModel(
    private val friendRepository: FriendRepository,
    private val userRepository: UserRepository,
    private val authRepository: AuthRepository
): ViewModel() {

    /**
     * Log tag for the warnings and debug messages written when status lookups fail or a request is
     * sent.
     */
    private val TAG = "FriendsViewModel"
    /**
     * Every write goes through update, which re-applies the copy lambda if another coroutine
     * changed the value at the same moment, so concurrent loaders do not drop each other's fields.
     */
    private val _uiState = MutableStateFlow(FriendsScreenState())
    val uiState: StateFlow<FriendsScreenState> = _uiState.asStateFlow()

    /**
     * Stays null until the init coroutine finishes, and remains null if the profile fetch does not
     * succeed; calls that check it before then behave as unauthenticated.
     */
    private var currentUserId: String? = null

    init {
        // Fetch current user details asynchronously
        viewModelScope.launch {
            val userResult = authRepository.getCurrentUserProfile()
            // Any result other than Success, including Error, leaves the id null, yet pending
            // requests are still loaded on the next line either way.
            currentUserId = if (userResult is ResultWrapper.Success) userResult.data.id else null
            // Load pending requests as soon as user context is available
            loadPendingReceived()
        }
    }

    /**
     * Replaces the friends list wholesale; the error goes into the single error field that every
     * loader shares, so the latest failure overwrites earlier ones.
     */
    fun loadFriends (){
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingFriends = true) }
            when (val result = friendRepository.getMyFriends()) {
                is ResultWrapper.Success -> _uiState.update {
                    it.copy(isLoadingFriends = false, friends = result.data)
                }

                is ResultWrapper.Error -> _uiState.update {
                    it.copy(isLoadingFriends = false, error = result.message)
                }

                else -> {}
            }
        }
    }

    /**
     * Runs once from init and again from loadAllFriendData, so two fetches can overlap, and
     * whichever finishes last sets pendingRequests.
     */
    fun loadPendingReceived() {
        viewModelScope.launch {
            _uiState.update {
                it.copy(isLoadingPending = true)
            }
            when (val result = friendRepository.getPendingReceivedRequests()) {
                is ResultWrapper.Success -> _uiState.update {
                    it.copy(
                        isLoadingPending = false,
                        pendingRequests = result.data
                    )
                }
                is ResultWrapper.Error -> _uiState.update { it.copy(isLoadingPending = false, error = result.message) }
                else -> {}
            }
        }
    }
    /**
     * Fills sentRequests, the list that cancelRequest later filters by friendshipId.
     */
    fun loadSentRequests() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingSent = true) }
            when (val result = friendRepository.getPendingSentRequests()) {
                is ResultWrapper.Success -> _uiState.update {
                    it.copy(
                        isLoadingSent = false,
                        sentRequests = result.data // Populate sentRequests list
                    )
                }
                is ResultWrapper.Error -> _uiState.update {
                    it.copy(
                        isLoadingSent = false,
                        error = result.message
                                             )
                }
                else -> {}
            }
        }
    }

    /**
     * Reports "User not authenticated" without any network call when currentUserId is still null,
     * which includes a call made before the init coroutine has finished.
     */
    fun loadSuggestions() {
        viewModelScope.launch {
            if (currentUserId == null) {
                _uiState.update { it.copy(error = "User not authenticated", isLoadingSuggestions = false) }
                return@launch
            }
            // Clears the old list and error up front so stale suggestions are not shown while the
            // new ones load.
            _uiState.update { it.copy(isLoadingSuggestions = true, error = null, suggestions = emptyList()) }

            // Asks for at most 10 users; each then costs one extra status lookup below.
            when (val suggestionsResult = userRepository.getUserSuggestions(limit = 10)) {
                is ResultWrapper.Success -> {
                    val basicSuggestions = suggestionsResult.data
                    if (basicSuggestions.isEmpty()) {
                        _uiState.update { it.copy(isLoadingSuggestions = false, suggestions = emptyList()) }
                        return@launch
                    }

                    // Fetch status for each suggested user
                    val suggestionsWithStatus = basicSuggestions.map { user ->
                        var status = FriendshipStatus.NONE
                        var friendshipIdFromStatus: String? = null
                        // map is inline, so these suspend calls run one after another: with 10
                        // suggestions the screen waits for up to 10 sequential lookups before the
                        // single state update. The Success data is a pair of status and friendship
                        // id.
                        when (val statusResult = friendRepository.getFriendshipStatus(user.id)) {
                            is ResultWrapper.Success -> {
                                status = statusResult.data.first
                                friendshipIdFromStatus = statusResult.data.second
                            }
                            is ResultWrapper.Error -> {
                                Log.w(TAG, "Failed to get status for suggested user ${user.id}: ${statusResult.message}")
                                // Keep status as NONE, but log error
                            }
                            else -> {}
                        }
                        // A failed lookup still yields an entry, with status NONE and a null
                        // friendshipId.
                        SuggestedUserDisplay(user = user, friendshipStatus = status, friendshipId = friendshipIdFromStatus)
                    }

                    // One update for the whole list, so the screen never shows a partly resolved
                    // set of statuses.
                    _uiState.update { it.copy(isLoadingSuggestions = false, suggestions = suggestionsWithStatus) }
                }
                is ResultWrapper.Error -> {
                    _uiState.update { it.copy(isLoadingSuggestions = false, error = suggestionsResult.message) }
                }
                else -> {
                    _uiState.update { it.copy(isLoadingSuggestions = false) } // Ensure loading is false
                }
            }
        }
    }

    /**
     * Removes the request from pending by friendshipId and puts a copy marked FRIENDS at the front
     * of friends. On Error the original request goes back at the front of pending, so pending [A,
     * B, C] with B accepted becomes [A, C], then [B, A, C] after a failure.
     */
    fun acceptRequest(request: FriendshipInfo) {
        // Optimistic UI update first
        val updatedFriend = request.copy(status = FriendshipStatus.FRIENDS)
        _uiState.update { currentState ->
            currentState.copy(
                pendingRequests = currentState.pendingRequests.filterNot { it.friendshipId == request.friendshipId },
                friends = listOf(updatedFriend) + currentState.friends
            )
        }

        viewModelScope.launch {
            // On Success nothing is re-fetched, so friends keeps the locally built copy until the
            // next loadFriends.
            when (val result = friendRepository.acceptFriendRequest(request.friendshipId)) {
                is ResultWrapper.Error -> {
                    // Revert optimistic update on error
                    _uiState.update { currentState ->
                        currentState.copy(
                            pendingRequests = listOf(request) + currentState.pendingRequests,
                            friends = currentState.friends.filterNot { it.friendshipId == request.friendshipId },
                            error = "Failed to accept request"
                        )
                    }
                }
                is ResultWrapper.Success -> {
                    // UI already updated optimistically.
                }

                else -> {}
            }
        }
    }

    fun rejectRequest(request: FriendshipInfo) {
        // Taken before the change; a failure restores this whole list, overwriting anything
        // written to pendingRequests in the meantime.
        val originalPending = _uiState.value.pendingRequests
        // Optimistic UI update
        _uiState.update { currentState ->
            currentState.copy(pendingRequests = originalPending.filterNot { it.friendshipId == request.friendshipId })
        }

        viewModelScope.launch {
            when (val result = friendRepository.rejectOrCancelRequest(request.friendshipId)) {
                is ResultWrapper.Error -> {
                    // Revert on error
                    _uiState.update { currentState ->
                        currentState.copy(pendingRequests = originalPending, error = "Failed to reject request")
                    }
                }
                is ResultWrapper.Success -> {
                    // Success! Already updated optimistically.
                }

                else -> {}
            }
        }
    }

    /**
     * Same snapshot-and-restore pattern as rejectRequest, applied to sentRequests; both go through
     * the same repository call.
     */
    fun cancelRequest(request: FriendshipInfo) {
        val originalSent = _uiState.value.sentRequests
        // Optimistic UI update
        _uiState.update { currentState ->
            currentState.copy(sentRequests = originalSent.filterNot { it.friendshipId == request.friendshipId })
        }

        viewModelScope.launch {
            // Use the same rejectOrCancelRequest function
            when (val result = friendRepository.rejectOrCancelRequest(request.friendshipId)) {
                is ResultWrapper.Error -> {
                    _uiState.update { currentState ->
                        currentState.copy(sentRequests = originalSent, error = "Failed to cancel request")
                    }
                }
                is ResultWrapper.Success -> {
                    // Already updated
                }

                else -> {}
            }
        }
    }

    fun removeFriend(friendship: FriendshipInfo) { // Pass the whole FriendshipInfo
        // Taken before the change; a failure restores this whole list, overwriting anything
        // written to friends in the meantime.
        val originalFriends = _uiState.value.friends
        _uiState.update { currentState ->
            currentState.copy(friends = originalFriends.filterNot { it.friendshipId == friendship.friendshipId })
        }

        viewModelScope.launch {
            when (val result = friendRepository.removeFriend(friendship.friendshipId)) {
                is ResultWrapper.Error -> {
                    _uiState.update { currentState ->
                        currentState.copy(friends = originalFriends, error = "Failed to remove friend")
                    }
                }
                is ResultWrapper.Success -> { 

                }

                else -> {}
            }
        }
    }

    fun clearError() {
        // Only resets the message; loading flags and lists are left as they are.
        _uiState.update { it.copy(error = null) }
    }

    /**
     * Starts four independent coroutines with no set order of completion; they share the error
     * field, and loadSuggestions fails fast if currentUserId is not yet set.
     */
    fun loadAllFriendData() {
        loadFriends()
        loadPendingReceived()
        loadSentRequests()
        loadSuggestions()
    }

    fun sendFriendRequest(suggestedUserId: String) {
        if (currentUserId == null) {
            // Returns without setting an error, so the UI shows no change.
            return
        }

        // Optimistic UI update
        val originalSuggestions = _uiState.value.suggestions
        // The status is set without a friendshipId. Cancelling in this state goes through
        // the null-id path until refreshSuggestionStatus fills the id in.
        _uiState.update { currentState ->
            val updatedSuggestions = currentState.suggestions.map {
                // Matches on user id, since no friendshipId exists yet for a new request.
                if (it.user.id == suggestedUserId) {
                    it.copy(friendshipStatus = FriendshipStatus.PENDING_SENT)
                } else {
                    it
                }
            }
            currentState.copy(suggestions = updatedSuggestions)
        }

        viewModelScope.launch {
            when (val result = friendRepository.sendFriendRequest(suggestedUserId)) {
                is ResultWrapper.Success -> {
                    Log.d(TAG, "Friend request sent to $suggestedUserId successfully.")
                    // Refresh status for this specific user to get actual friendshipId
                    refreshSuggestionStatus(suggestedUserId)

                }
                is ResultWrapper.Error -> {
                    // Revert optimistic update on error
                    _uiState.update { currentState ->
                        currentState.copy(
                            error = "Failed to send request: ${result.message}",
                            suggestions = originalSuggestions // Revert
                        )
                    }
                }

                else -> {}
            }
        }
    }

    fun cancelFriendRequestFromSuggestion(suggestedUserId: String, friendshipId: String?) {
        if (friendshipId == null) {
            // Cannot cancel without knowing the friendshipId
            Log.w(TAG, "Cannot cancel request for $suggestedUserId, friendshipId is null.")
            // Makes no state change here, so the user must tap cancel again once the refresh has
            // supplied an id.
            refreshSuggestionStatus(suggestedUserId) // Refresh to get latest state
            return
        }

        // Optimistic UI update
        val originalSuggestions = _uiState.value.suggestions
        _uiState.update { currentState ->
            val updatedSuggestions = currentState.suggestions.map {
                if (it.user.id == suggestedUserId) {
                    // Clears the id together with the status so a later cancel cannot reuse a
                    // stale friendship id.
                    it.copy(friendshipStatus = FriendshipStatus.NONE, friendshipId = null) // Revert to NONE
                } else {
                    it
                }
            }
            currentState.copy(suggestions = updatedSuggestions)
        }

        viewModelScope.launch {
            // Any result other than Error, Success included, falls into the else branch and
            // triggers a status refresh.
            when (val result = friendRepository.rejectOrCancelRequest(friendshipId)) {
                is ResultWrapper.Error -> {
                    // Revert on error
                    _uiState.update { currentState ->
                        currentState.copy(
                            error = "Failed to cancel request",
                            suggestions = originalSuggestions // Revert
                        )
                    }
                }

                else -> {
                    // UI is already updated optimistically.
                    // Refresh the specific suggestion status to ensure consistency.
                    refreshSuggestionStatus(suggestedUserId)
                }
            }
        }
    }

    /**
     * Updates only the entry whose user id matches; if the suggestions were reloaded and that user
     * is gone, the map leaves the list unchanged.
     */
    private fun refreshSuggestionStatus(userId: String) {
        viewModelScope.launch {
            if (currentUserId == null) return@launch // Should be authenticated

            when (val statusResult = friendRepository.getFriendshipStatus(userId)) {
                is ResultWrapper.Success -> {
                    _uiState.update { currentState ->
                        val updatedSuggestions = currentState.suggestions.map {
                            if (it.user.id == userId) {
                                it.copy(
                                    friendshipStatus = statusResult.data.first,
                                    friendshipId = statusResult.data.second
                                )
                            } else {
                                it
                            }
                        }
                        currentState.copy(suggestions = updatedSuggestions)
                    }
                }
                is ResultWrapper.Error -> {
                    // On failure the optimistic status stays, which for a sent request means
                    // PENDING_SENT with a null friendshipId.
                    Log.w(TAG, "Failed to refresh status for user $userId: ${statusResult.message}")
                }

                else -> {}
            }
        }
    }


}
