/*
 * Fetches notifications and the unread count, and marks notifications read, through ApiService on
 * the IO dispatcher, returning each outcome as a ResultWrapper. Every method follows one pattern:
 * call the API, return Success on a successful response (with a non-null body where one is read),
 * otherwise hand the response to RepositoryUtils.handleApiError and return its result, and route
 * any thrown exception to handleGeneralException, so callers receive a result instead of an
 * exception. The Gson instance is passed only to handleApiError.
 */
package com.example.regretify.repository

import android.util.Log
import com.example.regretify.models.domain.Notification
import com.example.regretify.network.ApiService
import com.example.regretify.network.SocketIoManager
import com.example.regretify.utils.RepositoryUtils
import com.example.regretify.utils.ResultWrapper
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NotificationRepositoryImpl(
    private val apiService: ApiService,
    private val gson: Gson
) : NotificationRepository {
    /**
     * Log tag; only the paged fetch writes a debug line with it.
     */
    private val TAG = "NotificationRepoImpl"

    /**
     * The Boolean is true while later pages remain (currentPage < totalPages).
     */
    override suspend fun getNotifications(
        page: Int,
        limit: Int
    ): ResultWrapper<Pair<List<Notification>, Boolean>> = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Fetching notifications, page $page")
            val response = apiService.getMyNotifications(page, limit)
            val body = response.body()
            // A successful status with an empty body is routed to handleApiError as well.
            if (response.isSuccessful && body != null) {
                // Same mapping as notifications arriving over the socket.
                val notifications = body.notifications.mapNotNull { SocketIoManager.mapNotificationDtoToDomain(it) }
                // hasMore example: currentPage 2 with totalPages 3 gives true; page 3 of 3 gives
                // false.
                ResultWrapper.Success(Pair(notifications, body.currentPage < body.totalPages))
            } else {
                RepositoryUtils.handleApiError(response, "fetch notifications", gson)
            }
        } catch (e: Exception) {
            RepositoryUtils.handleGeneralException(e, "fetch notifications")
        }
    }

    /**
     * Returns the server's count unchanged; a missing body goes to handleApiError like a failed
     * status.
     */
    override suspend fun getUnreadCount(): ResultWrapper<Int> = withContext(Dispatchers.IO) {
        try {
            val response = apiService.getUnreadNotificationCount()
            val body = response.body()
            if (response.isSuccessful && body != null) {
                ResultWrapper.Success(body.unreadCount)
            } else {
                RepositoryUtils.handleApiError(response, "fetch unread count", gson)
            }
        } catch (e: Exception) {
            RepositoryUtils.handleGeneralException(e, "fetch unread count")
        }
    }

    /**
     * Success depends only on the status code; any response body is ignored.
     */
    override suspend fun markRead(notificationId: String): ResultWrapper<Unit> = withContext(Dispatchers.IO) {
        try {
            val response = apiService.markNotificationRead(notificationId)
            if (response.isSuccessful) ResultWrapper.Success(Unit)
            else RepositoryUtils.handleApiError(response, "mark notification read", gson)
        } catch (e: Exception) {
            RepositoryUtils.handleGeneralException(e, "mark notification read")
        }
    }

    override suspend fun markAllRead(): ResultWrapper<Unit> = withContext(Dispatchers.IO) {
        try {
            val response = apiService.markAllNotificationsRead()
            if (response.isSuccessful) ResultWrapper.Success(Unit)
            else RepositoryUtils.handleApiError(response, "mark all notifications read", gson)
        } catch (e: Exception) {
            RepositoryUtils.handleGeneralException(e, "mark all notifications read")
        }
    }
}
