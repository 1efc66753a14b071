package com.example.regretify.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.regretify.models.domain.FriendshipStatus
import com.example.regretify.models.domain.Regret
import com.example.regretify.models.dto.RegretResponse
import com.example.regretify.network.SocketIoManager
import com.example.regretify.repository.AuthRepository
import com.example.regretify.repository.BookmarkRepository
import com.example.regretify.repository.FriendRepository
import com.example.regretify.repository.ReactionRepository
import com.example.regretify.repository.UserRepository
import com.example.regretify.utils.ResultWrapper
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

/**
 * This ViewModel holds the state for one viewed user's profile. All work runs in viewModelScope
 * and is cancelled when the ViewModel is cleared.
 */
class UserProfileViewModel(
    private val viewedUserId: String,
    private val userRepository: UserRepository,
    private val authRepository: AuthRepository,
    private val reactionRepository: ReactionRepository,
    private val socketIoManager: SocketIoManager,
    private val bookmarkRepository: BookmarkRepository,
    private val friendRepository: FriendRepository
) : ViewModel() {

    private val TAG = "UserProfileVM"

    private val _uiState = MutableStateFlow(UserProfileState())
    val uiState: StateFlow<UserProfileState> = _uiState.asStateFlow()

    private var socketObservationJob: Job? = null
    // The running status load; a newer load cancels it, so an older answer can't land last.
    private var friendshipStatusJob: Job? = null

    init {
        loadUserProfile()
        checkIfOwnProfile()
        observeSocketEvents()
    }
    private fun observeSocketEvents() {
        // Cancelling first keeps at most one collector on updatedReactionsFlow if this is ever
        // called again.
        socketObservationJob?.cancel() // Cancel previous listener if any
        socketObservationJob = viewModelScope.launch {
            socketIoManager.updatedReactionsFlow.collect { reactionUpdateData ->
                Log.d(TAG, "Received update_regret_reactions for regret ${reactionUpdateData.regretId}")
                // update retries its lambda if another coroutine changed the state in between, so
                // the lambda must stay free of side effects and may run more than once per socket
                // event.
                _uiState.update { currentState ->
                    // Check if the update is for a regret present in the current feed
                    val regretExists = currentState.userRegrets.any { it.id == reactionUpdateData.regretId } ||
                            currentState.userRepliedRegrets.any { it.id == reactionUpdateData.regretId}

                    if (regretExists) {
                        // Both lists are mapped because one regret id can appear in both the
                        // user's regrets and their replies. The socket payload replaces the count
                        // rather than adjusting them.
                        val updatedRegrets = currentState.userRegrets.map { regret ->
                            if (regret.id == reactionUpdateData.regretId) {
                                regret.copy(reactions = mapReactionDtoToDomain(reactionUpdateData.reactions))
                            } else {
                                regret
                            }
                        }
                        val updatedRepliedRegrets = currentState.userRepliedRegrets.map { regret ->
                            if (regret.id == reactionUpdateData.regretId) {
                                regret.copy(reactions = mapReactionDtoToDomain(reactionUpdateData.reactions))
                            } else {
                                regret
                            }
                        }
                        currentState.copy(userRegrets = updatedRegrets, userRepliedRegrets = updatedRepliedRegrets)
                    } else {
                        // Returning the same state object means the StateFlow emits nothing for
                        // regrets that are not shown on this profile.
                        currentState // No change if regret not in current feed
                    }
                }
            }
        }
    }

    /**
     * The reaction counts are copied field by field from the socket DTO into the domain type used
     * by Regret.
     */
    private fun mapReactionDtoToDomain(dto: RegretResponse.ReactionCounts): Regret.ReactionCounts {
        return Regret.ReactionCounts(
            heart = dto.heart,
            relate = dto.relate,
            insight = dto.insight,
            empathy = dto.empathy,
            strength = dto.strength
        )
    }



    // Function to check if the viewed user ID matches the logged-in user's ID
    private fun checkIfOwnProfile() {
        viewModelScope.launch { // Use viewModelScope for launching coroutines

            authRepository.getCurrentToken()
            // Any failed profile fetch yields null. That never equals viewedUserId, so the page is
            // then treated as another user's profile.
            val currentLoggedInUserId: String?

            currentLoggedInUserId = getCurrentLoggedInUserId() // Fetched via userRepository

            // Update the state with the result
            _uiState.update { currentState ->
                currentState.copy(isOwnProfile = (viewedUserId == currentLoggedInUserId))
            }
            // The status is loaded once the check has answered, so not for one's own profile.
            if (!_uiState.value.isOwnProfile) loadFriendshipStatus()
            Log.d(TAG, "Viewed Profile: $viewedUserId, Logged In: $currentLoggedInUserId, Is Own: ${viewedUserId == currentLoggedInUserId}")
        }
    }


    // Helper to get logged-in user's ID
    private suspend fun getCurrentLoggedInUserId(): String? {
        // Taken from the logged-in user's profile
        return when (val result = userRepository.getUserProfile()) {
            is ResultWrapper.Success -> {
                result.data.id
            }
            else -> {
                null
            }
        }
    }

    fun loadUserProfile() {
        viewModelScope.launch {
            // The previous error is cleared at the start so a reload does not keep showing a stale
            // message.
            _uiState.update { it.copy(isLoadingProfile = true, error = null) }
            when (val result = userRepository.getPublicUserProfile(viewedUserId)) {
                is ResultWrapper.Success -> {
                    // isLoadingProfile covers only the profile itself. The lists, reactions, bookmarks
                    // and friendship each have their own loading flag.
                    _uiState.update { it.copy(isLoadingProfile = false, user = result.data) }

                    // Load user's regrets, replied regrets and bookmarks CONCURRENTLY first
                    val loadRegretsJob = loadUserRegrets()
                    val loadRepliesJob = loadUserRepliedRegrets()
                    val loadBookmarksJob = loadMyBookmarkIds()

                    // Wait for all loading jobs to complete BEFORE loading reactions
                    loadRegretsJob.join()
                    loadRepliesJob.join()
                    loadBookmarksJob.join()

                    Log.d(
                        TAG,
                        "Loaded ${_uiState.value.userRegrets.size} regrets and ${_uiState.value.userRepliedRegrets.size} replies for $viewedUserId"
                    )

                    // Load User Reactions for Regrets & Replies CONCURRENTLY
                    val loadReactionJobs = mutableListOf(
                        launch { loadUserReactionsForRegrets(_uiState.value.userRegrets.map { it.id }) },
                        launch { loadUserReactionsForRegrets(_uiState.value.userRepliedRegrets.map { it.id }) },
                        loadMyBookmarkIds() // Load bookmarks too
                    )
                    // The friendship status is loaded only for another user's profile, matching
                    // the guard in loadFriendshipStatus.
                    if (!uiState.value.isOwnProfile) {
                        loadReactionJobs.add(launch { loadFriendshipStatus() })
                    }
                    loadReactionJobs.joinAll() // Wait for all these jobs to finish

                    // The combined, de-duplicated list is fetched last so that a single call
                    // covers every displayed id. For example, regrets [a, b] and replies [b, c]
                    // give [a, b, c], and b is requested only once.
                    val allDisplayedRegretIds = (_uiState.value.userRegrets + _uiState.value.userRepliedRegrets).map { it.id }
                        .distinct()
                    if (allDisplayedRegretIds.isNotEmpty()) {
                        loadUserReactionsForRegrets(allDisplayedRegretIds)
                    }


                }
                is ResultWrapper.Error -> {
                    // This error replaces any earlier one, unlike the list loaders, which keep the
                    // first error.
                    _uiState.update { it.copy(isLoadingProfile = false, error = result.message) }
                    Log.e(TAG, "Error loading profile $viewedUserId: ${result.message}")
                }
                is ResultWrapper.Loading -> {}
            }
        }
    }

    // Load logged-in user's reactions for the displayed regrets
    private suspend fun loadUserReactionsForRegrets(regretIds: List<String>) {
        // An empty list launches no work. It only makes sure the reactions loading flag is off.
        if (regretIds.isEmpty()) {
            _uiState.update { it.copy(isLoadingReactions = false) }
            return
        }
        coroutineScope {
            _uiState.update { it.copy(isLoadingReactions = true) }
            // A regret whose lookup failed is left out of the map entirely. A regret with a
            // successful lookup and no reaction is stored with a null value.
            val reactionsMap = mutableMapOf<String, String?>()
            // Fetch individually, one request per regret
            regretIds.forEach { regretId ->
                when (val result = reactionRepository.getUserReactionForRegret(regretId)) {
                    is ResultWrapper.Success -> {
                        reactionsMap[regretId] = result.data
                    }
                    is ResultWrapper.Error -> {
                        Log.w(
                            TAG,
                            "Failed to get user reaction for $regretId: ${result.message}"
                        )
                    }
                    else -> {}
                }
            }
            Log.d(
                TAG,
                "Fetched user reactions for ${reactionsMap.size} regrets on profile $viewedUserId"
            )
            // Merged into userReactions, so loads for regrets and for replies that run at the same
            // time don't drop each other's entries.
            _uiState.update {
                it.copy(
                    isLoadingReactions = false,
                    userReactions = it.userReactions + reactionsMap // Update the state map
                )
            }
        }
    }

    // Toggle user's reaction for a specific regret
    fun toggleReaction(regretId: String, type: String) {
        // Taken before the optimistic change; on failure only this regret's entry goes back to it.
        val currentUserReaction = _uiState.value.userReactions[regretId]
        // If the tapped type equals the current reaction it is cleared, otherwise it is set. For
        // example, current "heart" with tap "heart" gives null, and current "relate" with tap
        // "heart" gives "heart".
        val newType = if (currentUserReaction == type) null else type

        // Optimistic UI Update (Update reaction map)
        _uiState.update { state ->
            val updatedMap = state.userReactions.toMutableMap().apply { this[regretId] = newType }
            state.copy(userReactions = updatedMap)
        }

        // Make API call
        viewModelScope.launch {
            // The tapped type is sent, not newType, so the repository receives the same input
            // whether this adds, switches or clears a reaction.
            when (val result = reactionRepository.toggleReaction(
                regretId,
                type
            )) {
                is ResultWrapper.Success -> {
                    Log.d(
                        TAG,
                        "API reaction toggle success for $regretId on profile $viewedUserId."
                    )
                }

                is ResultWrapper.Error -> {
                    Log.e(TAG, "API reaction toggle failed: ${result.message}")
                    // Revert UI on failure
                    _uiState.update { state ->
                        state.copy(
                            userReactions = state.userReactions + (regretId to currentUserReaction),
                            error = "Reacting failed: ${result.message}"
                        )
                    }
                }
                is ResultWrapper.Loading -> {}
            }
        }
    }

    fun loadUserRegrets(): Job {
        return viewModelScope.launch {
            _uiState.update { it.copy(isLoadingRegrets = true) }
            when (val result = userRepository.getUserRegrets(viewedUserId)) {
                is ResultWrapper.Success -> {
                    _uiState.update { it.copy(isLoadingRegrets = false, userRegrets = result.data) }
                    Log.d(TAG, "Loaded ${result.data.size} regrets for $viewedUserId")
                }
                is ResultWrapper.Error -> {
                    // The first error is kept. A later failure from a concurrent load does not
                    // overwrite a message that is already shown.
                    _uiState.update { it.copy(isLoadingRegrets = false, error = it.error ?: "Failed to load regrets: ${result.message}") }
                    Log.e(TAG, "Error loading regrets for $viewedUserId: ${result.message}")
                }
                is ResultWrapper.Loading -> {}
            }
        }
    }

    fun loadUserRepliedRegrets(): Job {
        return viewModelScope.launch {
            _uiState.update { it.copy(isLoadingReplies = true) }
            when (val result = userRepository.getUserRepliedRegrets(viewedUserId)) {
                is ResultWrapper.Success -> {
                    _uiState.update { it.copy(isLoadingReplies = false, userRepliedRegrets = result.data) }
                    Log.d(TAG, "Loaded ${result.data.size} replied regrets for $viewedUserId")
                }
                is ResultWrapper.Error -> {
                    _uiState.update { it.copy(isLoadingReplies = false, error = it.error ?: "Failed to load replies: ${result.message}") }
                    Log.e(TAG, "Error loading replies for $viewedUserId: ${result.message}")
                }
                is ResultWrapper.Loading -> {}
            }
        }
    }

    private fun loadMyBookmarkIds(): Job {
        return viewModelScope.launch {
            _uiState.update { it.copy(isLoadingBookmarks = true) }
            when (val result = bookmarkRepository.getMyBookmarkIds()) {
                is ResultWrapper.Success -> {
                    // Convert List<String> into a Map<String, Boolean> for UI State
                    val bookmarkMap = result.data.associateWith { true }
                    _uiState.update { it.copy(isBookmarkedMap = bookmarkMap, isLoadingBookmarks = false) }
                    Log.d(TAG, "Fetched ${bookmarkMap.size} bookmark IDs for profile $viewedUserId.")
                }
                is ResultWrapper.Error -> {
                    Log.w(TAG, "Failed to fetch bookmark IDs for profile $viewedUserId: ${result.message}")
                    // On failure the map is emptied, so every regret shows as not bookmarked until
                    // a later load succeeds.
                    _uiState.update { it.copy(isBookmarkedMap = emptyMap(), isLoadingBookmarks = false) } // Assume none on error
                }
                 else -> _uiState.update { it.copy(isLoadingBookmarks = false) } // Catch other states
            }
        }
    }

    // Function to toggle bookmark status
    fun toggleBookmark(regretId: String) {
        val currentState = _uiState.value
        val previousBookmarkMap = currentState.isBookmarkedMap
        // An id that is absent from the map is treated as not bookmarked.
        val wasBookmarked = previousBookmarkMap[regretId] ?: false // Get status from Map

        // --- Optimistic UI Update using the Map in UserProfileState ---
        _uiState.update { state ->
            val updatedMap = previousBookmarkMap.toMutableMap()
            // Un-bookmarking stores an explicit false instead of removing the key. Readers must
            // therefore check the value, not only whether the key exists.
            updatedMap[regretId] = !wasBookmarked // Toggle the boolean value
            state.copy(isBookmarkedMap = updatedMap)
        }

        viewModelScope.launch {
            when (val result = bookmarkRepository.toggleBookmark(regretId)) {
                is ResultWrapper.Success -> {
                    Log.d(TAG, "API Bookmark toggle success for $regretId on profile $viewedUserId.")
                }
                is ResultWrapper.Error -> {
                    Log.e(TAG, "API Bookmark toggle failed: ${result.message}")
                    // Revert UI on failure by restoring the previous Map state
                    _uiState.update { state ->
                        state.copy(
                            error = "Bookmark failed: ${result.message}",
                            isBookmarkedMap = previousBookmarkMap // Revert the map
                        )
                    }
                }
                else -> {}
            }
        }
    }

    fun loadFriendshipStatus() {
        if (uiState.value.isOwnProfile) return // Don't load status for self
        friendshipStatusJob?.cancel()
        friendshipStatusJob = viewModelScope.launch {
            _uiState.update { it.copy(isLoadingFriendStatus = true) }
            when (val result = friendRepository.getFriendshipStatus(viewedUserId)) {
                is ResultWrapper.Success -> {
                    _uiState.update {
                        it.copy(
                            friendshipStatus = result.data.first,
                            friendshipId = result.data.second, // Can be null
                            isLoadingFriendStatus = false
                        )
                    }
                }
                is ResultWrapper.Error -> {
                    // ERROR blocks sendFriendRequest, which only acts from NONE, until a later
                    // load sets a different status.
                    _uiState.update { it.copy(error = result.message, friendshipStatus = FriendshipStatus.ERROR, isLoadingFriendStatus = false) } // Set status to error
                }
                else -> {}
            }
        }
    }

    // --- Friend Action Handlers (Called from UI Buttons) ---
    fun sendFriendRequest() {
        // Requests go out only from NONE. This also stops a second tap from sending a duplicate
        // while PENDING_SENT is in place.
        if (uiState.value.isOwnProfile || uiState.value.friendshipStatus != FriendshipStatus.NONE) return // Can only send from NONE state

        // Optimistic Update
        _uiState.update { it.copy(friendshipStatus = FriendshipStatus.PENDING_SENT) }

        viewModelScope.launch {
            when (val result = friendRepository.sendFriendRequest(viewedUserId)) {
                is ResultWrapper.Success -> {
                    // The optimistic status stands; reloading it brings the new request's id,
                    // which Cancel needs.
                    loadFriendshipStatus()
                }
                is ResultWrapper.Error -> {
                    // Revert optimistic update on failure
                    _uiState.update { it.copy(error = "Failed to send request", friendshipStatus = FriendshipStatus.NONE) }
                }
                else -> {}
            }
        }
    }

    fun cancelFriendRequest() {
        // The id is captured before the optimistic update clears it. The request and the revert
        // both still need it.
        val requestIdToCancel = uiState.value.friendshipId ?: return
        if (uiState.value.isOwnProfile || uiState.value.friendshipStatus != FriendshipStatus.PENDING_SENT) return // Can only cancel from PENDING_SENT

        // Optimistic Update
        _uiState.update { it.copy(friendshipStatus = FriendshipStatus.NONE, friendshipId = null) }

        viewModelScope.launch {
            when (val result = friendRepository.rejectOrCancelRequest(requestIdToCancel)) {
                is ResultWrapper.Success -> { /* Success, status remains NONE */ }
                is ResultWrapper.Error -> {
                    // The revert restores both the status and the id, so the cancel can be
                    // retried.
                    _uiState.update { it.copy(error = "Failed to cancel request", friendshipStatus = FriendshipStatus.PENDING_SENT, friendshipId = requestIdToCancel) } // Revert
                }
                else -> {}
            }
        }
    }

    fun acceptFriendRequest() {
        val requestIdToAccept = uiState.value.friendshipId ?: return
        if (uiState.value.isOwnProfile || uiState.value.friendshipStatus != FriendshipStatus.PENDING_RECEIVED) return // Can only accept from PENDING_RECEIVED

        // Optimistic Update
        _uiState.update { it.copy(friendshipStatus = FriendshipStatus.FRIENDS) }

        viewModelScope.launch {
            when (val result = friendRepository.acceptFriendRequest(requestIdToAccept)) {
                is ResultWrapper.Success -> { /* Success, status remains FRIENDS */ }
                is ResultWrapper.Error -> {
                    _uiState.update { it.copy(error = "Failed to accept request", friendshipStatus = FriendshipStatus.PENDING_RECEIVED) } // Revert
                }
                else -> {}
            }
        }
    }

    fun removeFriend() {
        val friendshipIdToRemove = uiState.value.friendshipId ?: return
        if (uiState.value.isOwnProfile || uiState.value.friendshipStatus != FriendshipStatus.FRIENDS) return // Can only remove if currently friends

        // Optimistic Update
        _uiState.update { it.copy(friendshipStatus = FriendshipStatus.NONE, friendshipId = null) }

        viewModelScope.launch {
            when (val result = friendRepository.removeFriend(friendshipIdToRemove)) {
                is ResultWrapper.Success -> { /* Success, status remains NONE */ }
                is ResultWrapper.Error -> {
                    // The revert restores both the status and the id, so removal can be retried.
                    _uiState.update { it.copy(error = "Failed to remove friend", friendshipStatus = FriendshipStatus.FRIENDS, friendshipId = friendshipIdToRemove) } // Revert
                }
                else -> {}
            }
        }
    }

    // Function to clear errors from UI state
    fun clearError() {
        _uiState.update { it.copy(error = null) }
    }


    fun followUser() {
        Log.d(TAG, "Follow user $viewedUserId - Not implemented")
    }

    fun unfollowUser() {
        Log.d(TAG, "Unfollow user $viewedUserId - Not implemented")
    }

}
