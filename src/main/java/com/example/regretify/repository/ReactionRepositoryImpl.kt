package com.example.regretify.repository

import android.util.Log
import com.example.regretify.models.domain.ApiErrorResponse
import com.example.regretify.models.dto.ReactionRequest
import com.example.regretify.models.dto.RegretResponse.ReactionCounts
import com.example.regretify.network.ApiService
import com.example.regretify.utils.ResultWrapper
import com.google.gson.Gson
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Response

/**
 * Concrete implementation of [ReactionRepository] using Retrofit [ApiService] and Gson for error parsing.
 * Handles network communication for reaction toggling and fetching user reactions.
 *
 * @param apiService The Retrofit instance for API calls specific to reactions.
 * @param gson Gson instance for deserializing JSON error bodies returned by the API.
 */
class ReactionRepositoryImpl(
    private val apiService: ApiService,
    private val gson: Gson
) : ReactionRepository {

    private val TAG = "ReactionRepository"

    /**
     * Sends a request to the backend to toggle the current user's reaction for a specific regret post.
     */
    override suspend fun toggleReaction(
        regretId: String,
        type: String
    ): ResultWrapper<ReactionCounts> = withContext(Dispatchers.IO) {
        // Any exception thrown while building, sending or mapping the request becomes a
        // ResultWrapper.Error instead of reaching the caller.
        try {
            val requestDto = ReactionRequest(regretId, type) // Create request body using the appropriate DTO

            Log.d(TAG, "Toggling reaction: type=$type, regretId=$regretId")
            val response = apiService.toggleReaction(requestDto)

            // Use helper to map response
            mapReactionResponse(response, "toggle reaction")

        } catch (e: Exception) {
            handleGeneralException(e, "toggle reaction")
        }
    }

    /**
     * Fetches the current user's reaction type (or null) for a specific regret post.
     */
    override suspend fun getUserReactionForRegret(regretId: String): ResultWrapper<String?> = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Getting user reaction for regret: $regretId")
            val response = apiService.getUserReactionForRegret(regretId)

            // A successful response with no body is treated as an error. Its errorBody is then
            // null, so the fallback message is used with the success code.
            if (response.isSuccessful && response.body() != null) {
                // Extract 'type' from the response body
                val userReaction = response.body()?.type // Nullable type from DTO
                Log.d(TAG, "getUserReaction success: type=$userReaction")
                // Success(null) means the user has no reaction on this regret, not a failure.
                ResultWrapper.Success(userReaction) // Return the extracted type (can be null)
            } else {
                // errorBody().string() consumes the stream, so each error body is read only once
                // here.
                val errorMsg = parseError(response.errorBody()?.string(), response.code())
                    ?: "Failed to get user reaction"
                Log.w(TAG, "API Error (getUserReaction): $errorMsg")
                ResultWrapper.Error(errorMsg, response.code())
            }
        } catch (e: Exception) {
            handleGeneralException(e, "get user reaction")
        }
    }


    // --- Helper Functions ---

    /**
     * General helper to map reaction counts responses.
     */
    private fun mapReactionResponse(
        response: Response<ReactionCounts>,
        context: String
    ): ResultWrapper<ReactionCounts> {
        return if (response.isSuccessful && response.body() != null) {
            Log.d(TAG, "API $context successful.")
            // The non-null body check in the condition above covers this !!.
            ResultWrapper.Success(response.body()!!)
        } else {
            val errorMsg = parseError(response.errorBody()?.string(), response.code())
                ?: "Failed to $context"
            Log.w(TAG, "API Error ($context): $errorMsg")
            ResultWrapper.Error(errorMsg, response.code())
        }
    }

    /** General helper for handling exceptions during API calls. */
    private fun <T> handleGeneralException(e: Exception, context: String): ResultWrapper<T> {
        return when (e) {
            is IOException -> {
                Log.e(TAG, "Network Exception ($context): ${e.message}", e)
                // Network failures are reported without an HTTP code, since no response was
                // received.
                ResultWrapper.Error("Network error during $context.")
            }
            else -> {
                Log.e(TAG, "Unexpected Exception ($context): ${e.message}", e)
                ResultWrapper.Error("Unexpected error during $context: ${e.localizedMessage ?: "Unknown"}")
            }
        }
    }

    /**
     * Parses error message from Retrofit error response body using the injected Gson instance.
     */
    private fun parseError(errorBody: String?, code: Int): String? {
        // A null return tells callers to use their own fallback text. JSON that parses but lacks a
        // message also gives null.
        if (errorBody == null) return null
        return try {
            val apiError = gson.fromJson(errorBody, ApiErrorResponse::class.java)
            apiError?.message
        } catch (e: Exception) {
            // Unparseable JSON yields a fixed message with the status, e.g. "Error response format
            // incorrect (Code: 502)".
            Log.e(TAG, "Error parsing API error body: $errorBody", e)
            "Error response format incorrect (Code: $code)"
        }
    }
}
