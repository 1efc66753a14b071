/*
 * Keeps the notification list, paging flags, unread count and error in one StateFlow that the UI
 * reads. On creation it resolves the user id, then starts the unread-count fetch and the first
 * page load, then subscribes to socket notifications filtered by that id. All page loads share one
 * cancellable job, so starting a new load cancels any load still running. Read marks change the
 * state at once and undo it if the repository returns an error, while socket notifications are put
 * at the front of the list unless an item with the same id is already there.
 */
package com.example.regretify.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.regretify.models.domain.Notification
import com.example.regretify.network.SocketIoManager
import com.example.regretify.repository.AuthRepository
import com.example.regretify.repository.NotificationRepository
import com.example.regretify.utils.ResultWrapper
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class NotificationViewModel(
    private val notificationRepository: NotificationRepository,
    private val socketIoManager: SocketIoManager,
    private val authRepository: AuthRepository
) : ViewModel() {

    private val TAG="NotificationVM"

    private val _uiState = MutableStateFlow(NotificationState())
    val uiState: StateFlow<NotificationState> = _uiState.asStateFlow()

    /**
     * Set once in init after the profile call returns, and read by the socket filter; it stays
     * null if the profile call does not succeed.
     */
    private var currentUserId: String? = null

    private var notificationListenerJob: Job? = null
    /**
     * Holds the job of the latest page load, which loadNotificationsInternal cancels before
     * starting a new one and syncGlobalNotifications joins to know when the reload has finished.
     */
    private var currentLoadingJob: Job? = null

    init {
        // refreshUnreadCount and loadInitialNotifications each launch their own coroutine, so the
        // count and the first page load at the same time. Socket observation starts right after,
        // whether or not a user id was found.
        viewModelScope.launch { // Get user ID first
            currentUserId = getCurrentUserId()
            Log.d(TAG, "Initialized for User ID: $currentUserId")
            if (currentUserId != null) {
                refreshUnreadCount() // Get count first
                loadInitialNotifications() // Then load list
            } else {
                Log.e(TAG, "Failed to get current user ID on init. Notifications disabled.")
                _uiState.update { it.copy(isLoading = false, error = "User session error.") }
            }
            observeSocketNotifications() // Start observing
        }
    }

    private suspend fun getCurrentUserId(): String? {
        return when (val result = authRepository.getCurrentUserProfile()) {
            is ResultWrapper.Success -> result.data.id
            else -> null
        }
    }

    private fun loadInitialNotifications() {
        // The list is cleared and paging reset before the request, so the UI shows an empty list
        // while page 1 loads, and the page == 1 branch below replaces the list instead of
        // appending to it.
        _uiState.update { it.copy(notifications = emptyList(), currentPage = 1, canLoadMore = true) }
        loadNotificationsInternal(page = 1, isInitialLoad = true)
    }

    fun loadMoreNotifications() {
        val currentState = _uiState.value
        // A load-more is ignored while any load is running, after the server reports no more
        // pages, or after an error set canLoadMore to false. For example, with currentPage 2 this
        // requests page 3.
        if (!currentState.isLoadingMore && currentState.canLoadMore && !currentState.isLoading) {
            Log.d(TAG, "Requesting loadMoreNotifications for page: ${currentState.currentPage + 1}")
            loadNotificationsInternal(page = currentState.currentPage + 1, isInitialLoad = false)
        }
    }

    private fun loadNotificationsInternal(page: Int, isInitialLoad: Boolean = false) {
        // If the cancelled job was still suspended in the repository call, none of its result
        // updates run, so only the newest load writes to the list.
        currentLoadingJob?.cancel()
        currentLoadingJob = viewModelScope.launch {
            // Set loading flags based on type of load
            _uiState.update { it.copy(isLoading = isInitialLoad, isLoadingMore = !isInitialLoad, error = null) }

            // Pages hold 15 items, and result.data pairs the page's items with the server's flag
            // for whether another page exists.
            when (val result = notificationRepository.getNotifications(page, 15)) {
                is ResultWrapper.Success -> {
                    val (newNotifications, canLoadMore) = result.data
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            isLoadingMore = false,
                            // Append if loading more, replace if initial load
                            notifications = if (page == 1) newNotifications else it.notifications + newNotifications,
                            currentPage = page,
                            canLoadMore = canLoadMore
                        )
                    }
                }
                is ResultWrapper.Error -> {
                    // currentPage is left unchanged and canLoadMore is set to false, so further
                    // load-more calls are blocked until loadInitialNotifications resets paging.
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            isLoadingMore = false,
                            error = result.message,
                            canLoadMore = false // Stop trying to load more on error
                        )
                    }
                }
                is ResultWrapper.Loading -> { /* No state change needed */ }
            }
        }
    }


    fun refreshUnreadCount() {
        viewModelScope.launch {
            // On failure the count is left as it was and only a warning is logged.
            when (val result = notificationRepository.getUnreadCount()) {
                is ResultWrapper.Success -> { _uiState.update { it.copy(unreadCount = result.data) };Log.d(TAG,"Unread count updated: ${result.data}") }
                is ResultWrapper.Error -> Log.w(TAG, "Failed to refresh unread count: ${result.message}")
                is ResultWrapper.Loading -> { /* No state change needed */ }
            }
        }
    }

    /**
     * Reloads the first page and the unread count; isSyncing stays up until the page has loaded.
     */
    fun syncGlobalNotifications() {
        viewModelScope.launch {
            _uiState.update { it.copy(isSyncing = true) }
            refreshUnreadCount()
            loadInitialNotifications()
            // loadInitialNotifications assigns currentLoadingJob before it returns, so this waits
            // for the page 1 load. The unread-count refresh is not awaited.
            currentLoadingJob?.join()
            _uiState.update { it.copy(isSyncing = false) }
        }
    }

    fun markAsRead(notification: Notification) {
        // A notification that is already read changes no state and makes no network call.
        if (notification.isRead) return
        _uiState.update { state -> // Optimistic UI update
            state.copy(
                notifications = state.notifications.map { if(it.id == notification.id) it.copy(isRead = true) else it },
                unreadCount = maxOf(0, state.unreadCount - 1)
            )
        }
        viewModelScope.launch {
            when(val result = notificationRepository.markRead(notification.id)) {
                is ResultWrapper.Success -> {}
                is ResultWrapper.Error -> { // Revert on error
                    // Only this notification goes back to unread and the count up by one; pages and
                    // socket notifications that came in meanwhile stay.
                    _uiState.update { it.copy(
                        notifications = it.notifications.map { n -> if (n.id == notification.id) n.copy(isRead = false) else n },
                        unreadCount = it.unreadCount + 1, error = "Failed to mark read"
                    ) }
                }
                is ResultWrapper.Loading -> {}
            }
        }
    }

    fun markAllAsRead() {
        // Returns without any change or request when the count is 0, even if items in the list are
        // still unread.
        if (_uiState.value.unreadCount == 0) return
        // This snapshot is taken before the optimistic change. On error the whole list and count
        // are set back to it, unlike markAsRead, which reverts only one item.
        val originalList = _uiState.value.notifications
        val originalCount = _uiState.value.unreadCount
        _uiState.update { it.copy(
            isMarkingRead = true,
            // Optimistic UI update
            notifications = it.notifications.map { n -> n.copy(isRead = true) },
            unreadCount = 0
        )}
        viewModelScope.launch {
            _uiState.update { it.copy(isMarkingRead = true) }
            when(val result = notificationRepository.markAllRead()) {
                is ResultWrapper.Success -> {
                    _uiState.update { it.copy(isMarkingRead = false) }
                }
                is ResultWrapper.Error -> { // Revert on error
                    _uiState.update { it.copy(isMarkingRead = false, notifications = originalList, unreadCount = originalCount, error = "Failed to mark all read") }
                }
                is ResultWrapper.Loading -> {}
            }
        }
    }


    private fun observeSocketNotifications() {
        // Cancelling any earlier listener keeps the same socket notification from being collected
        // and counted twice.
        notificationListenerJob?.cancel()
        notificationListenerJob = viewModelScope.launch {
            socketIoManager.newNotificationFlow
                .filter { it.recipientId == currentUserId }
                .collect { newNotification ->
                    Log.d(TAG, "Socket: Processing relevant notification: ${newNotification.id}")
                    _uiState.update { currentState ->
                        val exists = currentState.notifications.any { it.id == newNotification.id }
                        currentState.copy(
                            notifications = if (!exists) listOf(newNotification) + currentState.notifications else currentState.notifications,
                            // Only increment unread count if the notification is actually unread
                            unreadCount = if(!exists && !newNotification.isRead) currentState.unreadCount + 1 else currentState.unreadCount
                        )
                    }
                }
        }
    }

    fun clearError() {
        _uiState.update { it.copy(error = null)}
    }

    override fun onCleared() {
        super.onCleared()
        notificationListenerJob?.cancel()
    }

}
