/*
 * Holds the profile screen's state in one StateFlow of ProfileState and keeps it in step with the
 * server. Loading runs as a chain: the user profile comes first, then the user's regrets and
 * bookmarked IDs are fetched concurrently, then the user's own reaction to each regret is fetched
 * one at a time. Three socket streams are collected for the life of the ViewModel and patch the
 * loaded regret list in place for reaction counts, deletions and edits. Reaction and bookmark
 * toggles change state at once and are rolled back if the API call returns an error.
 */
package com.example.regretify.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.regretify.models.domain.Regret
import com.example.regretify.models.dto.RegretResponse
import com.example.regretify.network.SocketIoManager
import com.example.regretify.repository.AuthRepository
import com.example.regretify.repository.BookmarkRepository
import com.example.regretify.repository.ReactionRepository
import com.example.regretify.repository.UserRepository
import com.example.regretify.utils.ResultWrapper
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ViewModel for the signed-in user's profile screen, built on the four repositories and the socket
 * manager it is given; authRepository is kept but not read by any method here.
 */
class ProfileViewModel(
    private val userRepository: UserRepository,
    private val authRepository: AuthRepository,
    private val reactionRepository: ReactionRepository,
    private val bookmarkRepository: BookmarkRepository,
    private val socketIoManager: SocketIoManager
) : ViewModel() {

    private val TAG = "ProfileViewModel"


    /**
     * Every write goes through update, which retries its lambda until the compare-and-set
     * succeeds, so the concurrent coroutines below don't overwrite each other's changes.
     */
    private val _uiState = MutableStateFlow(ProfileState())
    val uiState: StateFlow<ProfileState> = _uiState.asStateFlow()

    /**
     * Parent of the three socket collectors, so one cancel stops them all.
     */
    private var socketObservationJob: Job? = null // To manage subscription lifecycle


    /**
     * Starts the profile load and the socket collectors, then calls connect only when isConnected
     * reports false.
     */
    init {
        loadUserProfile()
        observeSocketEvents()
        if (!socketIoManager.isConnected()) {
            socketIoManager.connect()
        }
    }

    /**
     * Each collect suspends for as long as its flow runs, so each stream gets its own child
     * coroutine under one parent job. Cancelling the previous job first keeps a second call from
     * leaving duplicate collectors.
     */
    private fun observeSocketEvents() {
        socketObservationJob?.cancel() // Cancel previous job if any
        socketObservationJob = viewModelScope.launch {
            // Observe regret updates (for reaction counts)
            launch {
                // Read from SocketIoManager itself, not from the injected instance as the other
                // two flows are.
                SocketIoManager.updatedReactionsFlow.collect { reactionEvent ->
                    val regretId = reactionEvent.regretId
                    val updatedReactionDtos = reactionEvent.reactions
                    Log.d(TAG, "Socket: Received reaction update for $regretId in Profile VM")
                    // Only the regret whose id matches gets new counts. An event for a regret not
                    // in this user's list leaves the list as it is, because map changes no other
                    // element.
                    _uiState.update { currentState ->
                        currentState.copy(
                            userRegrets = currentState.userRegrets.map { regret ->
                                if (regret.id == regretId) {
                                    regret.copy(reactions = mapReactionDtoToDomain(updatedReactionDtos))
                                } else {
                                    regret
                                }
                            }
                        )
                    }
                }
            }

            // Observe regret deletions
            launch {
                // An id not in the list leaves the list unchanged.
                socketIoManager.deletedRegretIdFlow.collect { deletedId ->
                    Log.d(TAG, "Socket: Received delete event for regret $deletedId")
                    _uiState.update { currentState ->
                        currentState.copy(
                            userRegrets = currentState.userRegrets.filterNot { it.id == deletedId }
                        )
                    }
                }
            }

            // Observe regret updates (when a regret is updated)
            launch {
                // The whole regret object is replaced. A regret that isn't already in the list is
                // not added.
                socketIoManager.updatedRegretFlow.collect { updatedRegret ->
                    Log.d(TAG, "Socket: Received update event for regret ${updatedRegret.id}")
                    _uiState.update { currentState ->
                        currentState.copy(
                            userRegrets = currentState.userRegrets.map { regret ->
                                if (regret.id == updatedRegret.id) {
                                    // Replace the matching regret with the updated one
                                    updatedRegret
                                } else {
                                    regret
                                }
                            }
                        )
                    }
                }
            }
        }
    }


    // Helper function to map the reaction counts from a socket event to Regret.ReactionCounts
    private fun mapReactionDtoToDomain(dto: RegretResponse.ReactionCounts): Regret.ReactionCounts {
        // Copies the five counts field by field from the socket DTO into the domain type stored on
        // each Regret.
        return Regret.ReactionCounts(
            heart = dto.heart,
            relate = dto.relate,
            insight = dto.insight,
            empathy = dto.empathy,
            strength = dto.strength
        )
    }


    /**
     * Re-runs the whole chain, which also clears any shown error and raises every loading flag
     * again.
     */
    fun refreshProfileData() {
        Log.d(TAG, "Refreshing profile data manually")
        loadUserProfile() // This will re-fetch user and then their regrets and reactions
    }

    /**
     * Raises all four loading flags and clears the error before the fetch starts, so the screen
     * shows loading until each later step lowers its own flag. A Loading result changes nothing.
     */
    fun loadUserProfile() {
        _uiState.update { it.copy(isLoadingProfile = true, error = null, isLoadingRegrets = true, isLoadingReactions = true, isLoadingBookmarks = true) }
        viewModelScope.launch {
            when (val userResult = userRepository.getUserProfile()) {
                is ResultWrapper.Success -> {
                    val user = userResult.data
                    _uiState.update { it.copy(user = user, isLoadingProfile = false) }
                    // Goes through the combined loader rather than loadUserRegrets, so bookmark
                    // statuses are refreshed along with the regrets.
                    loadUserRegretsAndBookmarks(user.id) //main function that loads them all
                }
                is ResultWrapper.Error -> {
                    // Nothing else loads without the user, so the other flags set above go down too.
                    _uiState.update { it.copy(isLoadingProfile = false, isLoadingRegrets = false, isLoadingReactions = false, isLoadingBookmarks = false, error = "Failed to load profile: ${userResult.message}") }
                    Log.e(TAG, "Error loading profile: ${userResult.message}")
                }
                is ResultWrapper.Loading -> {}
            }
        }
    }

    //  load user's regrets
    fun loadUserRegrets(userId: String) {
        // Returns without touching isLoadingRegrets, so a flag raised earlier stays set.
        if (userId.isBlank()) {
            Log.w(TAG, "Cannot load regrets, user ID is blank.")
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingRegrets = true) }
            // Unlike the combined loader, this refreshes regrets and reactions but leaves
            // isBookmarkedMap as it was.
            when (val regretsResult = userRepository.getUserRegrets(userId)) { // Use userId parameter
                is ResultWrapper.Success -> {
                    val regrets = regretsResult.data
                    _uiState.update { it.copy(isLoadingRegrets = false, userRegrets = regrets) }
                    // When the list is empty, no reaction fetch runs, so the reactions flag is
                    // lowered here.
                    if (regrets.isNotEmpty()) {
                        loadUserReactionsForRegrets(regrets.map { r -> r.id })
                    } else {
                        _uiState.update { it.copy(isLoadingReactions = false) } // No regrets, no reactions to load
                    }
                }
                is ResultWrapper.Error -> {
                    val currentError = _uiState.value.error
                    // The first error wins: if a message is already shown, this failure is only
                    // logged.
                    _uiState.update { it.copy(isLoadingRegrets = false, error = currentError ?: regretsResult.message) }
                    Log.e(TAG, "Error loading user regrets: ${regretsResult.message}")
                }
                is ResultWrapper.Loading -> {}
            }
        }
    }

    // Load user's reactions for a list of regret IDs
    private fun loadUserReactionsForRegrets(regretIds: List<String>) {
        // Returns without clearing isLoadingReactions; both callers clear it themselves when the
        // list is empty.
        if (regretIds.isEmpty()) {
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingReactions = true) }
            // Value null means the user has no reaction on that regret. A regret whose fetch
            // failed gets no entry at all.
            val reactionsMap = mutableMapOf<String, String?>()

            // Requests run one after another, not in parallel, so 20 regrets mean 20 calls made in
            // sequence before the state is updated.
            regretIds.forEach { regretId ->
                when (val reactionResult = reactionRepository.getUserReactionForRegret(regretId)) {
                    is ResultWrapper.Success -> {
                        reactionsMap[regretId] = reactionResult.data
                    }
                    is ResultWrapper.Error -> {
                        Log.e(TAG, "Failed to get user reaction for $regretId: ${reactionResult.message}")
                    }
                    is ResultWrapper.Loading -> {}
                }
            }
            Log.d(TAG, "Fetched user reactions for ${reactionsMap.size} regrets on profile")
            // The new map replaces userReactions as a whole, so entries for regrets no longer in
            // the list disappear.
            _uiState.update { it.copy(isLoadingReactions = false, userReactions = reactionsMap) }
        }
    }

    // Toggle a reaction on a regret in the profile
    fun toggleReaction(regretId: String, type: String) {
        // Read before the optimistic change so that an error can restore exactly this value.
        val originalReaction = uiState.value.userReactions[regretId]

        // Optimistic UI update for the reaction itself
        _uiState.update { currentState ->
            val newType = if (originalReaction == type) null else type
            // Tapping the active type clears it; any other type switches to it. With "heart" set,
            // tapping "heart" gives null and tapping "relate" gives "relate". Counts are not
            // changed here; they arrive through the reaction socket event.
            currentState.copy(
                userReactions = currentState.userReactions + (regretId to newType)
            )
        }

        viewModelScope.launch {
            Log.d(TAG, "UI toggle reaction: type=$type, regretId=$regretId")
            when (val result = reactionRepository.toggleReaction(regretId, type)) {
                is ResultWrapper.Success -> {
                    Log.d(TAG, "API reaction toggle successful for $regretId, type $type. Waiting for socket.")
                    // Server will broadcast update, handled by observeSocketEvents
                }
                is ResultWrapper.Error -> {
                    Log.e(TAG, "API reaction toggle failed: ${result.message}")
                    // Revert UI on error: only this regret's entry, so other taps meanwhile stay
                    _uiState.update { it.copy(userReactions = it.userReactions + (regretId to originalReaction), error = "Reacting failed: ${result.message}") }
                }
                is ResultWrapper.Loading -> {}
            }
        }
    }

    //  to load user regrets AND get bookmark statuses
    private fun loadUserRegretsAndBookmarks(userId: String) {
        // A blank id returns before any loading flag is lowered, so flags raised by
        // loadUserProfile stay set.
        if (userId.isBlank()) {
            Log.w(TAG, "Cannot load data, user ID is blank.")
            return
        }
        viewModelScope.launch {
            // Set the regrets and bookmarks loading flags
            _uiState.update { it.copy(isLoadingRegrets = true, isLoadingBookmarks = true) }

            // Fetch regrets and user's bookmarked IDs concurrently
            val regretsDeferred = async { userRepository.getUserRegrets(userId) }
            // Both requests start before either is awaited.
            val bookmarkedIdsDeferred = async { bookmarkRepository.getMyBookmarkIds() } // Fetch bookmarked IDs

            // Total wait is the slower of the two calls, not their sum.
            val regretsResult = regretsDeferred.await()
            val bookmarkedIdsResult = bookmarkedIdsDeferred.await()

            // Defaults apply on an Error or Loading result. A failed regrets fetch therefore
            // replaces any regrets already shown with an empty list.
            var finalRegrets: List<Regret> = emptyList()
            var finalBookmarkedMap: Map<String, Boolean> = emptyMap()
            var currentError: String? = null

            // Any result other than Success or Error leaves both variables at their defaults.
            if (regretsResult is ResultWrapper.Success) {
                finalRegrets = regretsResult.data
            } else if (regretsResult is ResultWrapper.Error) {
                currentError = regretsResult.message
                Log.e(TAG, "Error loading user regrets: ${regretsResult.message}")
            }

            // Handle bookmarkedIdsResult
            if (bookmarkedIdsResult is ResultWrapper.Success) {
                // Convert List<String> of IDs to Map<String, Boolean>
                finalBookmarkedMap = bookmarkedIdsResult.data.associateWith { true }
            } else if (bookmarkedIdsResult is ResultWrapper.Error) {
                // A bookmark failure is logged only. No error reaches the UI, and every regret
                // shows as not bookmarked.
                Log.w(TAG, "Failed to fetch bookmark IDs: ${bookmarkedIdsResult.message}")
            }

            // One update sets regrets, bookmarks and both flags together, so the UI never sees the
            // new regrets without their bookmark statuses. An existing error is kept over the new
            // one.
            _uiState.update {
                it.copy(
                    isLoadingRegrets = false,
                    isLoadingBookmarks = false,
                    userRegrets = finalRegrets,
                    isBookmarkedMap = finalBookmarkedMap,
                    error = it.error ?: currentError // Keep existing error, otherwise use the new one
                )
            }

            // If regrets were loaded, fetch the user's reactions for them
            if (finalRegrets.isNotEmpty()) {
                // Reactions come last because they need the final list of regret IDs.
                loadUserReactionsForRegrets(finalRegrets.map { it.id })
            } else {
                // If no regrets, no reactions to load
                _uiState.update { it.copy(isLoadingReactions = false) }
            }
        }
    }


    /**
     * A regret missing from the map counts as not bookmarked, so its first tap sets it to true and
     * a second tap sets it to false.
     */
    fun toggleBookmark(regretId: String) {
        // A snapshot of the whole map. The error path restores this snapshot rather than flipping
        // only this one entry.
        val previousBookmarkedMap = _uiState.value.isBookmarkedMap
        val currentlyBookmarked = previousBookmarkedMap[regretId] ?: false

        // Optimistic UI update
        _uiState.update {
            it.copy(
                isBookmarkedMap = previousBookmarkedMap + (regretId to !currentlyBookmarked)
            )
        }

        viewModelScope.launch {
            // On success the optimistic value is kept. No socket event for bookmarks is collected
            // here, so the server's state is not read back.
            when (val result = bookmarkRepository.toggleBookmark(regretId)) {
                is ResultWrapper.Success -> {
                    // API call successful
                    Log.d(TAG, "API Bookmark toggle success for $regretId on profile screen.")
                    // Keep optimistic update
                }
                is ResultWrapper.Error -> {
                    Log.e(TAG, "API Bookmark toggle failed: ${result.message}")
                    // Revert UI on error
                    _uiState.update {
                        it.copy(
                            error = "Bookmark failed: ${result.message}",
                            isBookmarkedMap = previousBookmarkedMap // Revert
                        )
                    }
                }
                is ResultWrapper.Loading -> {}
            }
        }
    }

    /**
     * Only the message is cleared; loading flags and loaded data stay as they are.
     */
    fun clearError() {
        _uiState.update { it.copy(error = null) }
    }
}
