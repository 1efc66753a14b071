/*
 * Runs a paged feed of regrets with a block of suggested users placed among them, and keeps all
 * screen state in one StateFlow that the UI observes. Init first loads the current user id, then
 * fills the suggestion cache, then loads page 1, because every rebuild of displayItems reads that
 * cache. Socket flows change the list as events arrive: they add new regrets, remove deleted ones,
 * replace edited ones and update reaction counts. Reactions, bookmarks and friend requests change
 * the state at once, then put back the earlier values if the repository returns Error.
 */
package com.example.regretify.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.regretify.models.domain.FeedDisplayItem
import com.example.regretify.models.domain.FriendshipStatus
import com.example.regretify.models.domain.Regret
import com.example.regretify.models.domain.RegretFeedItem
import com.example.regretify.models.domain.SuggestedUserDisplay
import com.example.regretify.models.domain.UserSuggestionsFeedItem
import com.example.regretify.models.dto.ReactionSocketPayload
import com.example.regretify.models.dto.RegretResponse
import com.example.regretify.network.SocketIoManager
import com.example.regretify.repository.AuthRepository
import com.example.regretify.repository.BookmarkRepository
import com.example.regretify.repository.FriendRepository
import com.example.regretify.repository.ReactionRepository
import com.example.regretify.repository.RegretRepository
import com.example.regretify.repository.UserRepository
import com.example.regretify.utils.ResultWrapper
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class FeedViewModel(
    private val regretRepository: RegretRepository,
    private val socketIoManager: SocketIoManager,
    private val authRepository: AuthRepository,
    private val reactionRepository: ReactionRepository,
    private val bookmarkRepository: BookmarkRepository,
    private val userRepository: UserRepository,
    private val friendRepository: FriendRepository
) : ViewModel() {

    private val TAG: String = "FeedViewModel"

    /**
     * Passed as the limit for every page request; page numbers start at 1.
     */
    private val PAGE_SIZE: Int = 10

    /**
     * A suggestion block goes in after this many regret items; half of it, by integer division 2,
     * is the fallback slot on a short first page.
     */
    private val SUGGESTIONS_INTERVAL: Int = 5

    /**
     * Every write goes through update, which applies the change to the latest value, so the
     * coroutines changing state at the same time don't overwrite each other.
     */
    private val _feedState: MutableStateFlow<FeedScreenState> = MutableStateFlow(FeedScreenState())

    val feedState: StateFlow<FeedScreenState> = _feedState.asStateFlow()

    /**
     * Holds the most recent page load; starting a new load cancels the previous one, so only the
     * latest request writes its result.
     */
    private var currentLoadingJob: Job? = null

    /**
     * Null means not fetched yet; an empty list means the fetch found nothing or failed. Page
     * rebuilds and socket inserts read it, and only the single-status refresh changes entries in
     * place.
     */
    private var userSuggestionsWithStatusCache: List<SuggestedUserDisplay>? = null

    init {
        // The three steps run in order in one coroutine, because each is a suspend call or starts
        // its work only after the one before it.
        viewModelScope.launch {
            val userResult = authRepository.getCurrentUserProfile()
            // Any result other than Success leaves the id null, so the suggestion fetch returns at
            // once and friend requests report an error.
            val userId: String? = (userResult as? ResultWrapper.Success)?.data?.id
            if (userId != null) {
                _feedState.update { it.copy(currentUserId = userId) }
                Log.d(TAG, "Current User ID set: $userId")
            }
            else {
                Log.w(TAG, "Could not get current user ID on init.")
            }
            // This must finish before page 1 is built, or the first rebuild would find no cached
            // suggestions to insert.
            fetchUserSuggestionsWithStatus() // Fetch suggestions with status first
            loadInitialData() // Then load feed data which will incorporate suggestions
        }
        // The collectors start right away and don't wait for the init coroutine, so socket events
        // can arrive before page 1 is loaded.
        observeSocketEvents()
        // Connects only when not connected, so an open connection is not opened a second time.
        if (!socketIoManager.isConnected()) {
            Log.d(TAG, "FeedViewModel init: Socket not connected, attempting connect.")
            socketIoManager.connect()
        }
    }

    /**
     * Returns the cache when it holds at least one entry and forceRefresh is false. An empty cache
     * counts as a miss, so suggestions are fetched again on the next call.
     */
    private suspend fun fetchUserSuggestionsWithStatus(forceRefresh: Boolean = false) {
        if (userSuggestionsWithStatusCache != null && !forceRefresh && userSuggestionsWithStatusCache!!.isNotEmpty()) {
            Log.d(TAG, "Using cached user suggestions with status.")
            return // Use cache if available and not forcing refresh
        }
        val currentUserId = _feedState.value.currentUserId
        // Without a user id the method returns before the loading flag is set, and the cache keeps
        // its earlier value.
        if (currentUserId == null) return

        _feedState.update { it.copy(isLoadingSuggestions = true) }
        when (val usersResult = userRepository.getUserSuggestions(limit = 10)) {
            is ResultWrapper.Success -> {
                val rawUserList = usersResult.data
                if (rawUserList.isEmpty()) {
                    userSuggestionsWithStatusCache = emptyList()
                    Log.d(TAG, "No user suggestions fetched.")
                }
                else {
                    // Statuses for all suggested users come from one batch request, not one
                    // request per user.
                    val userIdsToGetStatus = rawUserList.map { it.id }
                    // Fetch statuses for this batch of users
                    when (val statusesResult = friendRepository.getFriendshipStatusesForUserList(targetUserIds = userIdsToGetStatus)) {
                        is ResultWrapper.Success -> {
                            val statusMap = statusesResult.data
                            userSuggestionsWithStatusCache = rawUserList.map { user ->
                                val statusPair = statusMap[user.id] ?: (FriendshipStatus.NONE to null)
                                SuggestedUserDisplay(
                                    user = user,
                                    friendshipStatus = statusPair.first,
                                    friendshipId = statusPair.second
                                )
                            }
                            Log.d(TAG, "Fetched ${userSuggestionsWithStatusCache?.size ?: 0} suggestions with batch statuses.")
                        }
                        is ResultWrapper.Error -> {
                            Log.w(TAG, "Failed to get batch statuses for suggested users in feed: ${statusesResult.message}")
                            // Fallback to users without status
                            userSuggestionsWithStatusCache = rawUserList.map { SuggestedUserDisplay(user = it, friendshipStatus = FriendshipStatus.NONE, friendshipId = null) }
                        }
                        else -> {
                            userSuggestionsWithStatusCache = rawUserList.map { SuggestedUserDisplay(user = it, friendshipStatus = FriendshipStatus.NONE, friendshipId = null) }
                        }
                    }
                }
            }
            is ResultWrapper.Error -> {
                Log.w(TAG, "Failed to fetch user suggestions for feed: ${usersResult.message}")
                // On failure the cache is set to empty, so no block is inserted and the next call
                // tries again.
                userSuggestionsWithStatusCache = emptyList()
            }
            else -> {
                userSuggestionsWithStatusCache = emptyList()
            }
        }
        // Reached on every path that set the flag above, so the loading flag is cleared once the
        // cache is set.
        _feedState.update { it.copy(isLoadingSuggestions = false) }
    }

    /**
     * Resets the paging fields to page 1 with canLoadMore true, then starts the first load with
     * the full-screen loading flag.
     */
    private fun loadInitialData() {
        _feedState.update {
            it.copy(
                regrets = emptyList<Regret>(),
                userReactions = emptyMap<String, String?>(),
                isBookmarkedMap = emptyMap<String, Boolean>(),
                currentPage = 1,
                canLoadMore = true
            )
        }
        loadRegretsInternal(page = 1, isInitialLoad = true)
    }

    /**
     * Waits for the forced suggestion refetch, so the rebuilt page 1 uses fresh suggestions. The
     * page load then runs in its own job.
     */
    fun refreshRegrets() {
        viewModelScope.launch {
            fetchUserSuggestionsWithStatus(forceRefresh = true)
            _feedState.update { it.copy(isRefreshing = true, error = null, currentPage = 1, canLoadMore = true) }
            loadRegretsInternal(page = 1, isRefresh = true)
        }
    }

    fun loadMoreRegrets() {
        val currentState = _feedState.value
        // Skips the request while any load is running or after a failed page, which sets
        // canLoadMore to false. Refresh sets it true again.
        if (!currentState.isLoadingMore && currentState.canLoadMore && !currentState.isLoading && !currentState.isRefreshing) {
            Log.d(TAG, "Requesting loadMoreRegrets for page: ${currentState.currentPage + 1}")
            // currentPage changes only when a page succeeds, so the next page is worked out from
            // the last page that loaded.
            loadRegretsInternal(page = currentState.currentPage + 1)
        }
        else {
            Log.d(TAG, "Skipping loadMoreRegrets: isLoadingMore=${currentState.isLoadingMore}, canLoadMore=${currentState.canLoadMore}, isLoading=${currentState.isLoading}, isRefreshing=${currentState.isRefreshing}")
        }
    }

    /**
     * Picks one loading flag by caller: an initial load sets isLoading, a refresh of page 1 sets
     * isRefreshing, and any other call, such as loadMore for page 3, sets isLoadingMore.
     */
    private fun loadRegretsInternal(page: Int, isInitialLoad: Boolean = false, isRefresh: Boolean = false) {
        currentLoadingJob?.cancel()
        currentLoadingJob = viewModelScope.launch {
            // Removing the suggestion block here lets the rebuild below place it again, so only
            // one block is present after any page load.
            _feedState.update {
                it.copy(
                    isLoading = isInitialLoad,
                    isRefreshing = isRefresh && (page == 1),
                    isLoadingMore = !isInitialLoad && !isRefresh,
                    error = null,
                    userReactions = if (page == 1) emptyMap() else it.userReactions,
                    isBookmarkedMap = if (page == 1) emptyMap() else it.isBookmarkedMap,
                    // The first page starts from an empty list; later pages keep only the regret items
                    displayItems = if (page == 1) emptyList() else it.displayItems.filterIsInstance<RegretFeedItem>()
                )
            }
            Log.d(TAG, "loadRegretsInternal: Fetching page $page (Initial: $isInitialLoad, Refresh: $isRefresh)")
            when (val result = regretRepository.getRegrets(page = page, limit = PAGE_SIZE)) {
                is ResultWrapper.Success -> {
                    // The repository returns the page's regrets together with whether more pages
                    // exist.
                    val (newRegrets, hasMore) = result.data
                    Log.d(TAG, "loadRegretsInternal: Page $page fetched ${newRegrets.size} items. Can load more: $hasMore")

                    val finalDisplayItems = mutableListOf<FeedDisplayItem>()
                    var regretsSinceLastSuggestion = 0
                    var suggestionsInsertedThisCycle = false

                    // Rebuild the entire display list to ensure correct injection logic
                    val allRegretItemsForDisplay: List<RegretFeedItem>
                    if (page == 1) {
                        allRegretItemsForDisplay = newRegrets.map { RegretFeedItem(regret = it) }
                    } else {
                        // If loading more, we need all previous regret items PLUS new ones
                        allRegretItemsForDisplay = _feedState.value.displayItems.filterIsInstance<RegretFeedItem>() + newRegrets.map { RegretFeedItem(regret = it) }
                    }


                    // Example with interval 5: page 1 with 12 regrets puts the block after the
                    // 5th. For page 2, the 10 old items don't qualify because they are not new, so
                    // the counter keeps growing. The block goes after the 11th item, the first new
                    // one.
                    for (regretItem in allRegretItemsForDisplay) {
                        finalDisplayItems.add(regretItem)
                        regretsSinceLastSuggestion++

                        if (regretsSinceLastSuggestion >= SUGGESTIONS_INTERVAL && !suggestionsInsertedThisCycle) {
                            if (!userSuggestionsWithStatusCache.isNullOrEmpty()) {
                                // On later pages the block may only follow a regret from the page
                                // just fetched, so it moves toward the newly loaded part of the
                                // list.
                                if (newRegrets.any { it.id == regretItem.regret.id } || page == 1) { // ensure it's after a new regret or first page
                                    finalDisplayItems.add(UserSuggestionsFeedItem(suggestedUsers = userSuggestionsWithStatusCache!!))
                                    regretsSinceLastSuggestion = 0
                                    suggestionsInsertedThisCycle = true // Only one suggestion block per rebuild
                                }
                            }
                        }
                    }
                    // On the first page, if no suggestions were inserted yet, add them near the start or at the end.
                    if (page == 1 && finalDisplayItems.none { it is UserSuggestionsFeedItem } && !userSuggestionsWithStatusCache.isNullOrEmpty()) {
                        // Insert at position SUGGESTIONS_INTERVAL / 2, or at the end of a short list
                        val insertionIndex = if (finalDisplayItems.size >= SUGGESTIONS_INTERVAL / 2 && finalDisplayItems.size > 1) (SUGGESTIONS_INTERVAL / 2).coerceAtMost(finalDisplayItems.size) else finalDisplayItems.size
                        // Index example: 3 regrets gives index 2, between the 2nd and 3rd; 1
                        // regret gives the end; 0 regrets leaves the block as the only item.
                        finalDisplayItems.add(insertionIndex, UserSuggestionsFeedItem(suggestedUsers = userSuggestionsWithStatusCache!!))
                    }


                    // This covers every regret in the rebuilt list, not just this page. Both maps
                    // are replaced wholesale below.
                    val allDisplayedRegrets = finalDisplayItems.filterIsInstance<RegretFeedItem>().map { it.regret }
                    // Reaction and bookmark state is read again from each regret's own fields, so
                    // entries for regrets no longer listed are dropped.
                    val newUserReactionsMap = allDisplayedRegrets.associate { it.id to it.currentUserReactionType }
                    val newIsBookmarkedMap = allDisplayedRegrets.associate { it.id to it.isBookmarkedByCurrentUser }

                    _feedState.update {
                        it.copy(
                            isLoading = false,
                            isRefreshing = false,
                            isLoadingMore = false,
                            error = null,
                            userReactions = newUserReactionsMap,
                            isBookmarkedMap = newIsBookmarkedMap,
                            currentPage = page,
                            canLoadMore = hasMore,
                            displayItems = finalDisplayItems.distinctBy { item -> item.displayItemId } // Ensure no duplicates
                        )
                    }
                }
                is ResultWrapper.Error -> {
                    Log.e(TAG, "Error loading regrets page $page: ${result.message}")
                    // canLoadMore is set to false, so loadMoreRegrets will not run again until a
                    // refresh or a new initial load. currentPage stays the same.
                    _feedState.update {
                        it.copy(
                            isLoading = false,
                            isRefreshing = false,
                            isLoadingMore = false,
                            error = "Failed to load regrets: ${result.message}",
                            canLoadMore = false
                        )
                    }
                }
                else -> Unit
            }
        }
    }


    /**
     * Each flow has its own collector coroutine, and each change is applied through update against
     * the latest state.
     */
    private fun observeSocketEvents() {
        viewModelScope.launch {
            // A new regret goes at the top and the whole list is rebuilt. The block follows the
            // 5th regret counted from the new top, with no check for new items. For example, 8
            // shown plus 1 new puts it after the 5th.
            socketIoManager.newRegretFlow.collect { newRegret ->
                Log.d(TAG, "Socket: Observed newRegret ${newRegret.id}")
                _feedState.update { state ->
                    val currentItems = state.displayItems.filterIsInstance<RegretFeedItem>().map { it.regret }
                    // A regret that is already shown leaves the state unchanged.
                    if (currentItems.none { regret -> regret.id == newRegret.id }) {
                        val updatedRegrets = listOf(newRegret) + currentItems
                        val updatedDisplayList = mutableListOf<FeedDisplayItem>()
                        var regretCountForNewSuggestion = 0
                        var suggestionInjectedThisLoop = false
                        for (r in updatedRegrets) {
                            updatedDisplayList.add(RegretFeedItem(r))
                            regretCountForNewSuggestion++
                            if (regretCountForNewSuggestion >= SUGGESTIONS_INTERVAL && !suggestionInjectedThisLoop) {
                                if (!userSuggestionsWithStatusCache.isNullOrEmpty()) {
                                    // The block gets its own copy of the cached list.
                                    updatedDisplayList.add(UserSuggestionsFeedItem(userSuggestionsWithStatusCache!!.toList()))
                                    regretCountForNewSuggestion = 0
                                    suggestionInjectedThisLoop = true // Only one suggestion block
                                }
                            }
                        }
                        // The maps gain one entry for the new regret; the other entries stay as
                        // they are.
                        state.copy(
                            regrets = updatedRegrets,
                            displayItems = updatedDisplayList.distinctBy { it.displayItemId },
                            // Update reaction maps for the new regret
                            userReactions = state.userReactions + (newRegret.id to newRegret.currentUserReactionType),
                            isBookmarkedMap = state.isBookmarkedMap + (newRegret.id to newRegret.isBookmarkedByCurrentUser)
                        )
                    } else state
                }
            }
        }
        viewModelScope.launch {
            socketIoManager.deletedRegretIdFlow.collect { deletedId ->
                Log.d(TAG, "Socket: Observed deletedRegretId $deletedId")
                _feedState.update {
                    // Only the matching regret item is removed. The suggestion block stays where
                    // it was, even if fewer regrets now come before it.
                    val updatedDisplayItems = it.displayItems.filterNot { item -> item is RegretFeedItem && item.regret.id == deletedId }
                    it.copy(
                        displayItems = updatedDisplayItems,
                        userReactions = it.userReactions - deletedId,
                        isBookmarkedMap = it.isBookmarkedMap - deletedId
                    )
                }
            }
        }
        viewModelScope.launch {
            socketIoManager.updatedRegretFlow.collect { updatedRegret ->
                Log.d(TAG, "Socket: Observed updatedRegret ${updatedRegret.id}")
                _feedState.update {
                    val updatedDisplayItems = it.displayItems.map { item ->
                        if (item is RegretFeedItem && item.regret.id == updatedRegret.id) {
                            // The whole regret is replaced with the socket copy, including its
                            // current-user reaction and bookmark fields. The two lookup maps are
                            // left unchanged.
                            RegretFeedItem(updatedRegret)
                        } else item
                    }
                    it.copy(displayItems = updatedDisplayItems)
                }
            }
        }
        viewModelScope.launch {
            socketIoManager.updatedReactionsFlow.collect { payload: ReactionSocketPayload ->
                val (id, reactionCountsDto) = payload
                Log.d(TAG, "Socket: Observed updatedReactions for $id")
                val newReactionCounts = mapReactionDtoToDomain(reactionCountsDto)

                _feedState.update {
                    val updatedDisplayItems = it.displayItems.map { item ->
                        if (item is RegretFeedItem && item.regret.id == id) {
                            // The current user's reaction type is preserved from the existing regret
                            val existingRegret = item.regret
                            // Only the counts change. The user's own reaction and the bookmark
                            // state keep their local values.
                            item.copy(regret = existingRegret.copy(reactions = newReactionCounts))
                        } else item
                    }
                    it.copy(displayItems = updatedDisplayItems)
                }
            }
        }
    }

    /**
     * Returns an empty map when no user id is set or no ids are given. It makes one request per id
     * in turn. A failed request leaves that id out of the map, so a missing key differs from a
     * null value, which means no reaction.
     */
    private suspend fun loadUserReactionsForPage(regretIds: List<String>): Map<String, String?> {
        val currentUserId = _feedState.value.currentUserId ?: return emptyMap()
        if (regretIds.isEmpty()) return emptyMap()

        val newUserReactionsForPage = mutableMapOf<String, String?>()
        // One request per regret
        for (id in regretIds) {
            when (val reactionResult = reactionRepository.getUserReactionForRegret(regretId = id)) {
                is ResultWrapper.Success -> {
                    newUserReactionsForPage[id] = reactionResult.data
                }
                is ResultWrapper.Error -> {
                    Log.w(TAG, "Failed reaction fetch for page item $id: ${reactionResult.message}")
                }
                is ResultWrapper.Loading -> Unit
            }
        }
        return newUserReactionsForPage
    }

    /**
     * Nothing is removed here on success. In this class, items leave the list only when the
     * deletedRegretIdFlow collector receives the id. A failure only sets error.
     */
    fun deleteRegret(regretId: String) {
        viewModelScope.launch {
            when (val result = regretRepository.deleteRegret(regretId = regretId)) {
                is ResultWrapper.Success -> Log.d(TAG, "API Delete successful for $regretId")
                is ResultWrapper.Error -> {
                    Log.e(TAG, "API Delete failed for $regretId: ${result.message}")
                    _feedState.update { it.copy(error = "Failed to delete: ${result.message}") }
                }
                else -> Unit
            }
        }
    }

    /**
     * Does nothing if the regret is not shown. Tapping the current type clears it and another type
     * replaces it: with "heart" set, "heart" gives null and "relate" gives "relate". Counts are
     * not changed here.
     */
    fun toggleReaction(regretId: String, type: String) {
        val currentDisplayItem = _feedState.value.displayItems.filterIsInstance<RegretFeedItem>().find { it.regret.id == regretId } ?: return
        val currentReactionType = currentDisplayItem.regret.currentUserReactionType

        _feedState.update {
            val updatedDisplayList = it.displayItems.map { item ->
                if (item.displayItemId == currentDisplayItem.displayItemId) {
                    val newReactionTypeOptimistic = if (currentReactionType == type) null else type
                    (item as RegretFeedItem).copy(regret = item.regret.copy(currentUserReactionType = newReactionTypeOptimistic))
                } else item
            }
            it.copy(
                displayItems = updatedDisplayList,
                userReactions = it.userReactions + (regretId to (if (currentReactionType == type) null else type))
            )
        }

        // On Error the type read before the change is put back, matched by displayItemId. On
        // success the changed value stays as it is.
        viewModelScope.launch {
            val result = reactionRepository.toggleReaction(regretId = regretId, reactionType = type)
            if (result is ResultWrapper.Error) {
                _feedState.update {
                    val revertedDisplayList = it.displayItems.map { item ->
                        if (item.displayItemId == currentDisplayItem.displayItemId) {
                            (item as RegretFeedItem).copy(regret = item.regret.copy(currentUserReactionType = currentReactionType))
                        } else item
                    }
                    it.copy(
                        displayItems = revertedDisplayList,
                        userReactions = it.userReactions + (regretId to currentReactionType),
                        error = "Reacting failed: ${result.message}"
                    )
                }
            }
        }
    }

    /**
     * Does nothing if the regret is not shown. The flag is flipped and the count moved by one: a
     * bookmarked regret with count 3 becomes unbookmarked with count 2.
     */
    fun toggleBookmark(regretId: String) {
        val currentDisplayItem = _feedState.value.displayItems.filterIsInstance<RegretFeedItem>().find { it.regret.id == regretId } ?: return
        val currentIsBookmarked = currentDisplayItem.regret.isBookmarkedByCurrentUser


        _feedState.update {
            val updatedDisplayList = it.displayItems.map { item ->
                if (item.displayItemId == currentDisplayItem.displayItemId) {
                    (item as RegretFeedItem).copy(regret = item.regret.copy(
                        isBookmarkedByCurrentUser = !currentIsBookmarked,
                        bookmarksCount = if (currentIsBookmarked) item.regret.bookmarksCount - 1 else item.regret.bookmarksCount + 1
                    ))
                } else item
            }
            it.copy(
                displayItems = updatedDisplayList,
                isBookmarkedMap = it.isBookmarkedMap + (regretId to !currentIsBookmarked)
            )
        }

        viewModelScope.launch {
            // On Error the opposite step is applied to the current count, so 2 goes back to 3 and
            // the flag returns to its earlier value.
            val result = bookmarkRepository.toggleBookmark(regretId = regretId)
            if (result is ResultWrapper.Error) {
                _feedState.update {
                    val revertedDisplayList = it.displayItems.map { item ->
                        if (item.displayItemId == currentDisplayItem.displayItemId) {
                            (item as RegretFeedItem).copy(regret = item.regret.copy(
                                isBookmarkedByCurrentUser = currentIsBookmarked,
                                bookmarksCount = if (currentIsBookmarked) item.regret.bookmarksCount + 1 else item.regret.bookmarksCount - 1
                            ))
                        } else item
                    }
                    it.copy(
                        displayItems = revertedDisplayList,
                        isBookmarkedMap = it.isBookmarkedMap + (regretId to currentIsBookmarked),
                        error = "Bookmark failed: ${result.message}"
                    )
                }
            }
        }
    }

    /**
     * Copies the five counts one by one from the socket DTO into the domain type.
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

    /**
     * Clears only the error message; the other state fields keep their values.
     */
    fun clearError() {
        _feedState.update { it.copy(error = null) }
    }

    fun sendFriendRequestFromFeed(suggestedUserId: String) {
        // Without a user id no request is sent, and only the error is set.
        val currentUserId = _feedState.value.currentUserId ?: run {
            _feedState.update { it.copy(error = "Cannot send request: User not logged in.") }
            return
        }
        // Rollback puts back only this user's suggestion entry, so pages and regrets that arrive
        // while the request runs stay.
        val initialSuggestion = _feedState.value.displayItems.filterIsInstance<UserSuggestionsFeedItem>()
            .flatMap { it.suggestedUsers }.firstOrNull { it.user.id == suggestedUserId } // Capture for rollback

        // Optimistic UI update within the suggestions item in displayItems
        _feedState.update {
            // The entry is set to PENDING_SENT in every suggestion block that lists the user. The
            // cache is not changed here.
            val updatedDisplayList = it.displayItems.map { item ->
                if (item is UserSuggestionsFeedItem) {
                    val updatedSuggestions = item.suggestedUsers.map { sugUser ->
                        if (sugUser.user.id == suggestedUserId) {
                            sugUser.copy(
                                friendshipStatus = FriendshipStatus.PENDING_SENT,
                                friendshipId = null // Will be updated on server success if needed
                            )
                        } else sugUser
                    }
                    item.copy(suggestedUsers = updatedSuggestions)
                } else item
            }
            it.copy(displayItems = updatedDisplayList)
        }

        viewModelScope.launch {
            when (val result = friendRepository.sendFriendRequest(userId = suggestedUserId)) {
                is ResultWrapper.Success -> {
                    Log.d(TAG, "Feed: Friend request sent to $suggestedUserId successfully.")
                    // Status already updated optimistically. Refresh in cache for consistency.
                    refreshSingleFeedSuggestionStatus(userIdToRefresh = suggestedUserId)
                }
                is ResultWrapper.Error -> {
                    _feedState.update {
                        it.copy(
                            displayItems = it.displayItems.map { item ->
                                if (item is UserSuggestionsFeedItem && initialSuggestion != null) item.copy(suggestedUsers = item.suggestedUsers.map { s -> if (s.user.id == suggestedUserId) initialSuggestion else s }) else item
                            }, // Rollback on failure
                            error = "Failed to send request: ${result.message}"
                        )
                    }
                }
                else -> Unit
            }
        }
    }

    fun cancelFriendRequestFromFeed(suggestedUserId: String, friendshipIdToCancel: String?) {
        // With no id to cancel, no request is sent. The user's status is read from the server
        // again instead.
        if (friendshipIdToCancel == null) {
            Log.w(TAG, "Feed: Cannot cancel request for $suggestedUserId, friendshipId is null.")
            // Attempt to refresh status as a fallback
            refreshSingleFeedSuggestionStatus(userIdToRefresh = suggestedUserId)
            return
        }
        val initialSuggestion = _feedState.value.displayItems.filterIsInstance<UserSuggestionsFeedItem>()
            .flatMap { it.suggestedUsers }.firstOrNull { it.user.id == suggestedUserId } // Capture for rollback

        // Optimistic UI update
        _feedState.update {
            val updatedDisplayList = it.displayItems.map { item ->
                if (item is UserSuggestionsFeedItem) {
                    val updatedSuggestions = item.suggestedUsers.map { sugUser ->
                        if (sugUser.user.id == suggestedUserId) {
                            // The user is shown as NONE at once, before the server replies.
                            sugUser.copy(
                                friendshipStatus = FriendshipStatus.NONE,
                                friendshipId = null
                            )
                        } else sugUser
                    }
                    item.copy(suggestedUsers = updatedSuggestions)
                } else item
            }
            it.copy(displayItems = updatedDisplayList)
        }

        viewModelScope.launch {
            when (val result = friendRepository.rejectOrCancelRequest(requestId = friendshipIdToCancel)) {
                is ResultWrapper.Success, is ResultWrapper.Loading -> {
                    Log.d(TAG, "Feed: Friend request cancelled for $suggestedUserId.")
                    refreshSingleFeedSuggestionStatus(userIdToRefresh = suggestedUserId) // Confirm with server
                }
                is ResultWrapper.Error -> {
                    _feedState.update {
                        it.copy(
                            displayItems = it.displayItems.map { item ->
                                if (item is UserSuggestionsFeedItem && initialSuggestion != null) item.copy(suggestedUsers = item.suggestedUsers.map { s -> if (s.user.id == suggestedUserId) initialSuggestion else s }) else item
                            }, // Rollback
                            error = "Failed to cancel request"
                        )
                    }
                }
            }
        }
    }

    // Helper to refresh friendship status for a single user in suggestions (within displayItems)
    private fun refreshSingleFeedSuggestionStatus(userIdToRefresh: String) {
        // Runs in its own coroutine, so callers return right away. Without a user id nothing is
        // changed.
        viewModelScope.launch {
            val currentUserId = _feedState.value.currentUserId ?: return@launch
            Log.d(TAG, "Feed: Refreshing single suggestion status for user $userIdToRefresh")
            when (val statusResult = friendRepository.getFriendshipStatus(userId = userIdToRefresh)) {
                is ResultWrapper.Success -> {
                    // The result pair holds the status and the friendship id, which can be null.
                    val (status, id) = statusResult.data
                    _feedState.update {
                        val updatedDisplayList = it.displayItems.map { item ->
                            if (item is UserSuggestionsFeedItem) {
                                val updatedSuggestions = item.suggestedUsers.map { sugUser ->
                                    if (sugUser.user.id == userIdToRefresh) {
                                        Log.d(TAG, "Feed: Found user $userIdToRefresh in displayItems, updating status to $status")
                                        sugUser.copy(friendshipStatus = status, friendshipId = id)
                                    } else sugUser
                                }
                                item.copy(suggestedUsers = updatedSuggestions)
                            } else item
                        }
                        it.copy(displayItems = updatedDisplayList) // Update FeedScreenState.displayItems
                    }
                    // Also update the cache
                    userSuggestionsWithStatusCache = userSuggestionsWithStatusCache?.map {
                        if (it.user.id == userIdToRefresh) it.copy(friendshipStatus = status, friendshipId = id) else it
                    }
                }
                is ResultWrapper.Error -> {
                    // On failure both displayItems and the cache keep whatever status was last
                    // set.
                    Log.w(TAG, "Feed: Failed to refresh status for user $userIdToRefresh: ${statusResult.message}")
                }
                else -> Unit
            }
        }
    }
}
