/*
 * Runs the detail screen for one regret: it loads the regret, its comments, the user's reaction
 * and the bookmark status through the repositories, then keeps them current from the socket flows.
 * All results go into one MutableStateFlow of RegretDetailState that the UI reads, and every write
 * goes through update with copy. The init block starts the loads, launches the socket collectors,
 * connects the socket if needed, and starts a collector that rebuilds the nested comment tree
 * whenever the flat list changes. Reactions and bookmarks change on screen before the request is
 * sent and are restored if it fails, while a posted comment clears its input and reloads the list.
 */
package com.example.regretify.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.regretify.models.domain.Comment
import com.example.regretify.models.domain.ReactionUpdate
import com.example.regretify.models.domain.Regret
import com.example.regretify.models.dto.RegretResponse
import com.example.regretify.network.SocketIoManager
import com.example.regretify.repository.BookmarkRepository
import com.example.regretify.repository.CommentRepository
import com.example.regretify.repository.ReactionRepository
import com.example.regretify.repository.RegretRepository
import com.example.regretify.utils.ResultWrapper
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

/**
 * regretId picks the single regret this instance serves; socket events carrying any other id are
 * ignored by the collectors below.
 */
class RegretDetailViewModel(
    private val regretId: String,
    private val regretRepository: RegretRepository,
    private val commentRepository: CommentRepository,
    private val socketIoManager: SocketIoManager,
    private val reactionRepository: ReactionRepository,
    private val bookmarkRepository: BookmarkRepository
) : ViewModel() {

    private val TAG = "RegretDetailVM"

    /**
     * The single source of screen state; concurrent coroutines all write it through update, so
     * each change is applied to the latest value rather than to a stale copy.
     */
    private val _uiState = MutableStateFlow(RegretDetailState())
    val uiState: StateFlow<RegretDetailState> = _uiState.asStateFlow()

    /**
     * Parent job of all the socket collectors, so cancelling it stops every one of them at once.
     */
    private var socketObservationJob: Job? = null

    init {
        Log.d(TAG, "Initializing for regretId: $regretId")
        // The regret and comment loads run in separate coroutines with no order between them, so
        // either result may land first.
        fetchRegretDetails()

        // Fetch comments as a flat list
        fetchComments()

        // The collectors are launched before connect is called below.
        observeSocketEvents()

        // The socket is only connected here and is not disconnected in onCleared; only the
        // collectors are cancelled there.
        if (!socketIoManager.isConnected()) {
            Log.d(TAG, "RegretDetailViewModel init: connecting socket")
            socketIoManager.connect()
        }

        // Rebuild the nested comment tree whenever the comment list changes
        viewModelScope.launch {
            // distinctUntilChanged matters here: the structuredComments write below emits a new state
            // with the same comments list, and without it that write would start another rebuild.
            _uiState.map { it.comments }
                .distinctUntilChanged()
                .collect { comments ->
                    val nested = buildCommentTree(comments)
                    Log.d(TAG, "Nested comments built: ${nested.size} top-level comments")
                    // This is the only place structuredComments is written, so the UI tree always
                    // derives from the latest comments list.
                    _uiState.update { it.copy(structuredComments = nested) }
                }
        }
    }

    // Recursively build nested comment tree with indentation levels
    private fun buildCommentTree(flatList: List<Comment>, parentId: String? = null, level: Int = 0): List<CommentNode> {
        // Each level scans the whole flat list, so a comment is placed only if a chain of parents
        // leads to a null parentId; comments whose parent is missing, or that form a cycle, never
        // appear. Example: A(parent null), B(parent A), C(parent null) gives top level [A, C] and
        // A.replies = [B] at depth 1.
        val children = flatList.filter { it.parentId == parentId }
        if (children.isEmpty()) return emptyList()

        // Siblings are ordered oldest first by createdAt, so comments prepended by the socket
        // still show in time order.
        return children.sortedBy { it.createdAt }.map { comment ->
            CommentNode(
                comment = comment,
                replies = buildCommentTree(flatList, comment.id, level + 1),
                depth = level
            )
        }
    }

    private fun calculateAllCommentDepths(flatList: List<Comment>): Map<String, Int> {
        val commentsById = flatList.associateBy { it.id }
        val depths = mutableMapOf<String, Int>()

        // Walks up the parent chain (at most maxLevel steps), reusing depths already computed
        fun getDepth(comment: Comment, maxLevel: Int = 10): Int {
            if (depths.containsKey(comment.id)) return depths[comment.id]!!
            var currentDepth = 0
            var parentId = comment.parentId
            while (parentId != null && currentDepth < maxLevel) {
                currentDepth++
                val parent = commentsById[parentId]
                parentId = parent?.parentId
                if (parent != null && depths.containsKey(parent.id)) {
                    currentDepth += depths[parent.id]!!
                    break
                }
            }
            depths[comment.id] = currentDepth
            return currentDepth
        }

        flatList.forEach { getDepth(it) }
        return depths
    }

    private fun fetchRegretDetails() {
        // The shared error is cleared at the start, so a retry hides an earlier message until this
        // load reports its own.
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingRegret = true, error = null) }
            when (val result = regretRepository.getRegretDetails(regretId)) {
                is ResultWrapper.Success -> {
                    _uiState.update { it.copy(isLoadingRegret = false, regret = result.data) }
                    // The reaction and bookmark lookups start only after the regret loads; if it
                    // fails they are never requested and keep their initial state.
                    fetchUserReaction()
                    fetchBookmarkStatus()
                }
                is ResultWrapper.Error -> {
                    _uiState.update { it.copy(isLoadingRegret = false, error = "Failed to load regret: ${result.message}") }
                    Log.e(TAG, "Error fetching regret details: ${result.message}")
                }
                else -> {}
            }
        }
    }

    private fun fetchComments() {
        // Called from init, after each successful post and on every socket connect; each success
        // replaces the whole comments list, and overlapping calls leave whichever finishes last.
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingComments = true) }
            when (val commentsResult = commentRepository.getComments(regretId)) {
                is ResultWrapper.Success -> {
                    _uiState.update { it.copy(isLoadingComments = false, comments = commentsResult.data) }
                    Log.d(TAG, "Fetched ${commentsResult.data.size} comments successfully.")
                }
                is ResultWrapper.Error -> {
                    // An existing error, such as a failed regret load, is kept in preference to
                    // this message; the comments list is left as it was.
                    _uiState.update { it.copy(isLoadingComments = false, error = it.error ?: "Failed to load comments: ${commentsResult.message}") }
                    Log.e(TAG, "Error fetching comments: ${commentsResult.message}")
                }
                else -> {}
            }
        }
    }

    private fun fetchUserReaction() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingUserReaction = true) }
            when (val reactionResult = reactionRepository.getUserReactionForRegret(regretId)) {
                is ResultWrapper.Success -> {
                    _uiState.update { it.copy(userReaction = reactionResult.data, isLoadingUserReaction = false) }
                    Log.d(TAG, "Fetched user reaction for $regretId: ${reactionResult.data}")
                }
                is ResultWrapper.Error -> {
                    Log.e(TAG, "Failed to fetch user reaction: ${reactionResult.message}")
                    // A failed lookup shows no reaction selected instead of leaving an old value.
                    _uiState.update { it.copy(userReaction = null, isLoadingUserReaction = false) }
                }
                else -> {}
            }
        }
    }

    private fun fetchBookmarkStatus() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingBookmarkStatus = true) }
            // The whole id list is fetched and checked for this regret; on failure the screen
            // shows it as not bookmarked.
            when (val bookmarkResult = bookmarkRepository.getMyBookmarkIds()) {
                is ResultWrapper.Success -> {
                    val isBookmarked = bookmarkResult.data.contains(regretId)
                    _uiState.update { it.copy(isBookmarked = isBookmarked, isLoadingBookmarkStatus = false) }
                    Log.d(TAG, "Fetched bookmark status for $regretId: $isBookmarked")
                }
                is ResultWrapper.Error -> {
                    Log.w(TAG, "Failed to fetch bookmark IDs for status check: ${bookmarkResult.message}")
                    _uiState.update { it.copy(isBookmarked = false, isLoadingBookmarkStatus = false) }
                }
                else -> {}
            }
        }
    }

    fun onCommentInputChange(text: String) {
        // Typing clears the error for that same input, so a stale validation message goes away as
        // soon as the user edits.
        _uiState.update { it.copy(commentInputText = text, postCommentError = null) }
    }

    fun onReplyInputChange(text: String) {
        _uiState.update { it.copy(replyInputText = text, postReplyError = null) }
    }

    fun startReplying(comment: Comment) {
        // Choosing a reply target always starts from an empty reply draft.
        _uiState.update { it.copy(replyingToComment = comment, replyInputText = "") }
    }

    fun cancelReplying() {
        _uiState.update { it.copy(replyingToComment = null, replyInputText = "", postReplyError = null) }
    }

    fun postCommentOrReply() {
        // Whether this posts a reply or a top-level comment depends only on replyingToComment; its
        // id becomes the parentId sent to the server.
        val parentComment = _uiState.value.replyingToComment
        // Trimming makes whitespace-only input count as empty, and the trimmed text is what gets
        // sent.
        val text = if (parentComment != null) _uiState.value.replyInputText.trim() else _uiState.value.commentInputText.trim()
        val parentId = parentComment?.id

        if (text.isEmpty()) {
            if (parentId != null) _uiState.update { it.copy(postReplyError = "Reply cannot be empty.") }
            else _uiState.update { it.copy(postCommentError = "Comment cannot be empty.") }
            return
        }
        // Posting requires the regret to have loaded; the error goes to the reply or comment field
        // to match the mode.
        if (_uiState.value.regret == null) {
            val errorMsg = "Cannot post: Regret data missing."
            if (parentId != null) _uiState.update { it.copy(postReplyError = errorMsg) }
            else _uiState.update { it.copy(postCommentError = errorMsg) }
            return
        }

        // The busy flag goes up before the request, so a second tap while it runs sends nothing.
        if (_uiState.value.isPostingComment || _uiState.value.isPostingReply) return
        // The check and the flag write happen on the caller's thread before the coroutine starts,
        // so the guard holds before any network work begins.
        if (parentId != null) _uiState.update { it.copy(isPostingReply = true, postReplyError = null) }
        else _uiState.update { it.copy(isPostingComment = true, postCommentError = null) }

        // parentId and text are captured before launching, so cancelling the reply while the
        // request runs still clears the reply fields on success.
        viewModelScope.launch {
            when (val result = commentRepository.createComment(
                regretId = regretId,
                text = text,
                parentId = parentId
            )) {
                is ResultWrapper.Success -> {
                    Log.d(TAG, "Comment post successful for ${if (parentId != null) "reply" else "comment"}.")
                    // Only the input that was sent is cleared; a draft in the other one stays.
                    _uiState.update {
                        if (parentId != null) it.copy(replyInputText = "", isPostingReply = false, replyingToComment = null, postReplyError = null)
                        else it.copy(commentInputText = "", isPostingComment = false, postCommentError = null)
                    }
                    // Refresh the flat comment list from the API
                    fetchComments()
                }
                is ResultWrapper.Error -> {
                    _uiState.update {
                        if (parentId != null) it.copy(isPostingReply = false, postReplyError = result.message)
                        else it.copy(isPostingComment = false, postCommentError = result.message)
                    }
                }
                else -> {
                    // Any other result resets both busy flags, so the post buttons cannot stay
                    // locked.
                    _uiState.update {
                        it.copy(
                            isPostingComment = false,
                            isPostingReply = false
                        )
                    }
                }
            }
        }
    }

    fun toggleReaction(type: String) {
        // The value before the tap is kept for rollback. Example: current "heart" and tap "heart"
        // gives null; tap "relate" instead gives "relate".
        val currentUserReaction = _uiState.value.userReaction

        val newReaction = if (currentUserReaction == type) {
            null // Deselecting
        } else {
            type // Selecting or changing
        }
        _uiState.update { it.copy(userReaction = newReaction) }

        viewModelScope.launch {
            Log.d(TAG, "UI toggle reaction: type=$type, regretId=$regretId")
            // The tapped type, not newReaction, is sent, so the server decides whether this
            // selects or deselects; counts are not touched here and only change through
            // newReactionFlow.
            when (val result = reactionRepository.toggleReaction(regretId, type)) {
                is ResultWrapper.Success -> {
                    Log.d(TAG, "API reaction toggle successful for $regretId, type $type. Waiting for socket.")
                }
                is ResultWrapper.Error -> {
                    Log.e(TAG, "API reaction toggle failed: ${result.message}")
                    // Restores the value captured before this tap, so if two taps overlap, a
                    // failure of the first brings back the state from before both.
                    _uiState.update {
                        it.copy(
                            userReaction = currentUserReaction,
                            error = "Reacting failed: ${result.message}"
                        )
                    }
                }
                else -> {}
            }
        }
    }

    fun toggleBookmark() {
        val currentState = _uiState.value
        val currentBookmarkStatus = currentState.isBookmarked

        // The flip is shown immediately, before the server answers.
        _uiState.update { it.copy(isBookmarked = !currentBookmarkStatus) } // Optimistic UI

        viewModelScope.launch {
            when (val result = bookmarkRepository.toggleBookmark(regretId)) {
                is ResultWrapper.Success -> {
                    val actuallyBookmarked = result.data
                    Log.d(TAG, "API Bookmark toggle success: $actuallyBookmarked for detail $regretId")
                    // The server's answer wins. Example: was false, shown as true, server returns
                    // false, so the state is set back to false; a matching answer writes nothing.
                    if (actuallyBookmarked != !currentBookmarkStatus) {
                        _uiState.update { it.copy(isBookmarked = actuallyBookmarked) }
                    }
                }
                is ResultWrapper.Error -> {
                    Log.e(TAG, "API Bookmark toggle failed: ${result.message}")
                    _uiState.update {
                        it.copy(
                            isBookmarked = currentBookmarkStatus,
                            error = "Bookmark failed: ${result.message}"
                        )
                    }
                }
                else -> {}
            }
        }
    }

    private fun observeSocketEvents() {
        // Cancelling any earlier job keeps repeated calls from leaving duplicate collectors
        // running.
        socketObservationJob?.cancel()
        socketObservationJob = viewModelScope.launch {
            launch {
                socketIoManager.newCommentFlow.collect { comment ->
                    if (comment.regretId == regretId) {
                        Log.d(TAG, "Socket: Received new comment ${comment.id} for $regretId")
                        _uiState.update { currentState ->
                            if (currentState.comments.none { it.id == comment.id }) {
                                val updatedComments = listOf(comment) + currentState.comments
                                // If the regret has not loaded yet it stays null and the count is
                                // not tracked; the later load supplies its own count.
                                val regretUpdate = currentState.regret?.let { r ->
                                    r.copy(
                                        commentsCount = r.commentsCount + 1
                                    )
                                } ?: currentState.regret
                                currentState.copy(
                                    comments = updatedComments,
                                    regret = regretUpdate
                                )
                            } else {
                                // Comment already in list: replace it with the received version
                                currentState.copy(comments = currentState.comments.map { if (it.id == comment.id) comment else it })
                            }
                        }
                    }
                }
            }

            launch {
                // update.count is written as the absolute value for that type, not added; an
                // update that arrives before the regret loads is dropped.
                socketIoManager.newReactionFlow.collect { reactionUpdate ->
                    if (reactionUpdate.regretId == regretId) {
                        Log.d(TAG, "Socket: Received reaction update for $regretId")
                        _uiState.update { currentState ->
                            currentState.copy(
                                regret = currentState.regret?.let { r ->
                                    updateRegretReaction(r, reactionUpdate) // Use helper to update reaction counts
                                }
                            )
                        }
                    }
                }
            }
            launch {
                socketIoManager.connectionStatusFlow.collect { connected ->
                    Log.d(TAG, "Socket connection state for detail VM: $connected")
                    if (connected) {
                        // Reloading on every connect picks up comments posted while the socket
                        // was down. It means comments are also fetched a second time after the
                        // first connect.
                        fetchComments()
                    }
                    // The connection message only fills an empty error slot, and a reconnect
                    // clears the error only when it is exactly that message, so other errors
                    // survive both.
                    if (!connected && _uiState.value.error == null) {
                        _uiState.update { it.copy(error = "Live updates connection error.") }
                    } else if (connected && _uiState.value.error == "Live updates connection error.") {
                        _uiState.update { it.copy(error = null) }
                    }
                }
            }
            launch {
                socketIoManager.updatedRegretFlow.collect { updatedRegret ->
                    if (updatedRegret.id == regretId) {
                        Log.d(TAG, "Socket: Received regret update for $regretId")
                        // The text, category, year and reaction counts are taken from the pushed
                        // regret, and the other fields keep their loaded values.
                        _uiState.update { currentState ->
                            currentState.copy(
                                regret = currentState.regret?.copy(
                                    text = updatedRegret.text,
                                    category = updatedRegret.category,
                                    year = updatedRegret.year,
                                    reactions = updatedRegret.reactions
                                )
                            )
                        }
                    }
                }
            }
            launch {
                // Only events for this regret's id pass the filter, and regretDeleted is never set
                // back to false.
                socketIoManager.deletedRegretIdFlow.filter { it == regretId }.collect {
                    Log.d(TAG, "Socket: This regret was deleted")
                    _uiState.update { it.copy(regretDeleted = true) }
                }
            }
        }
    }

    private fun updateRegretReaction(regret: Regret, update: ReactionUpdate): Regret {
        // The type string picks which count field to replace; any other type leaves the reactions
        // unchanged.
        val newReactions = when (update.type) {
            "heart" -> regret.reactions.copy(heart = update.count)
            "relate" -> regret.reactions.copy(relate = update.count)
            "insight" -> regret.reactions.copy(insight = update.count)
            "empathy" -> regret.reactions.copy(empathy = update.count)
            "strength" -> regret.reactions.copy(strength = update.count)
            else -> regret.reactions
        }
        return regret.copy(reactions = newReactions)
    }

    fun clearError() {
        // postReplyError is not cleared here.
        _uiState.update { it.copy(error = null, postCommentError = null) }
    }

    private fun mapReactionDtoToDomain(dto: RegretResponse.ReactionCounts): Regret.ReactionCounts {
        return Regret.ReactionCounts(
            heart = dto.heart,
            relate = dto.relate,
            insight = dto.insight,
            empathy = dto.empathy,
            strength = dto.strength
        )
    }

    override fun onCleared() {
        super.onCleared()
        // The collectors stop here, although viewModelScope is also cancelled when the ViewModel
        // is cleared.
        socketObservationJob?.cancel()
        Log.d(TAG, "ViewModel cleared for regretId: $regretId")
    }
}
