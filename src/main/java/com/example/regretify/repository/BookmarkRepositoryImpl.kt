/*
 * Runs three bookmark calls against the REST API on the IO dispatcher and turns each response or
 * thrown exception into a ResultWrapper. Each method logs, calls ApiService, then returns Success
 * when the response is successful and has a non-null body. Otherwise it returns Error with the
 * server's JSON error message, or a fixed fallback text, plus the HTTP status code. Exceptions
 * caught inside the calls go to one shared helper that sorts them by type. Gson is used only to
 * decode error bodies.
 */
package com.example.regretify.repository

import android.util.Log
import com.example.regretify.models.domain.ApiErrorResponse
import com.example.regretify.models.domain.BookmarkRequest
import com.example.regretify.models.domain.Regret
import com.example.regretify.network.ApiService
import com.example.regretify.network.SocketIoManager
import com.example.regretify.utils.ResultWrapper
import com.google.gson.Gson
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException

class BookmarkRepositoryImpl(
    private val apiService: ApiService,
    private val gson: Gson
) : BookmarkRepository {
    private val TAG = "BookmarkRepository" // Logging Tag

    /**
     * The Success value is the bookmarked flag from the server's response body, so callers see the
     * server's state instead of a flag flipped on the device.
     */
    override suspend fun toggleBookmark(regretId: String): ResultWrapper<Boolean> = withContext(Dispatchers.IO){
        try {
            val request = BookmarkRequest(regretId)
            Log.d(TAG, "Toggling bookmark for regret: $regretId")
            val response = apiService.toggleBookmark(request)

            if (response.isSuccessful && response.body() != null) {
                // The non-null check on the line above is what makes this !! safe to use here.
                val bookmarked = response.body()!!.bookmarked
                Log.d(TAG, "Bookmark toggle success: $bookmarked")
                ResultWrapper.Success(bookmarked)
            } else {
                // parseError gives null when there is no error body, the body is not valid JSON,
                // or it has no message. The fallback text is used in those cases.
                val errorMsg = parseError(response.errorBody()?.string(), response.code()) ?: "Failed to toggle bookmark"
                Log.w(TAG, "API Error (toggleBookmark): $errorMsg")
                ResultWrapper.Error(errorMsg, response.code())
            }
        } catch (e: Exception){
            handleGeneralException(e, "toggle bookmark")
        }
    }

    override suspend fun getMyBookmarks(): ResultWrapper<List<Regret>> = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Fetching my bookmarks...")
            val response = apiService.getMyBookmarks()

            if (response.isSuccessful && response.body() != null) {
                val regretDtos = response.body()!!
                // Turns the DTO list into domain Regret objects using the mapper nested in
                // SocketIoManager. An empty list stays an empty Success.
                val domainList = SocketIoManager.RegretMapper.mapDtoListToDomain(regretDtos)
                Log.d(TAG, "Fetched ${domainList.size} bookmarks.")
                ResultWrapper.Success(domainList)
            } else {
                val errorMsg = parseError(response.errorBody()?.string(), response.code()) ?: "Failed to fetch bookmarks"
                Log.w(TAG, "API Error (getMyBookmarks): $errorMsg")
                ResultWrapper.Error(errorMsg, response.code())
            }
        } catch (e: Exception) {
            handleGeneralException(e, "fetch bookmarks")
        }
    }

    /**
     * Returns the ID strings as sent, with no mapping step.
     */
    override suspend fun getMyBookmarkIds(): ResultWrapper<List<String>> = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Fetching my bookmark IDs...")
            val response = apiService.getMyBookmarkIds()
            if (response.isSuccessful && response.body() != null) {
                val ids = response.body()!!
                Log.d(TAG, "Fetched ${ids.size} bookmark IDs.")
                ResultWrapper.Success(ids)
            } else {
                val errorMsg = parseError(response.errorBody()?.string(), response.code()) ?: "Failed to fetch bookmark IDs"
                Log.w(TAG, "API Error (getMyBookmarkIds): $errorMsg")
                ResultWrapper.Error(errorMsg, response.code())
            }
        } catch (e: Exception) {
            handleGeneralException(e, "fetch bookmark IDs")
        }
    }

    // --- Helper Methods ---
    private fun <T> handleGeneralException(e: Exception, context: String): ResultWrapper<T> {
        // Only HttpException keeps a status code; for example, a 401 becomes Error("HTTP error:
        // 401", 401). Network and other failures give a generic message with no code.
        return when (e) {
            is HttpException -> ResultWrapper.Error("HTTP error: ${e.code()}", e.code())
            is IOException -> ResultWrapper.Error("Network error.")
            else -> ResultWrapper.Error("Unexpected error.")
        }
    }

    /**
     * Any exception Gson throws while decoding is caught and becomes null, so a bad error body
     * never escapes from the calling method.
     */
    private fun parseError(errorBody: String?, code: Int): String? {
        return try {
            errorBody?.let { gson.fromJson(it, ApiErrorResponse::class.java)?.message }
        } catch (e: Exception) { null }
    }
}
