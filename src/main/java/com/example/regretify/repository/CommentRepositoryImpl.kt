/*
 * Runs comment fetch and create calls through ApiService on the IO dispatcher and turns each
 * outcome into a ResultWrapper instead of letting it escape. Successful bodies are mapped from
 * DTOs to domain comments by SocketIoManager.CommentMapper, while failed responses and caught
 * HttpExceptions are turned into readable text by parseError using the injected Gson. Both public
 * methods follow the same order: a response check first, then exception branches for HTTP, network
 * (IOException) and any other failure.
 */
package com.example.regretify.repository

import android.util.Log

import com.example.regretify.models.domain.ApiErrorResponse
import com.example.regretify.models.domain.Comment
import com.example.regretify.models.dto.CreateCommentRequest
import com.example.regretify.network.ApiService
import com.example.regretify.network.SocketIoManager
import com.example.regretify.utils.ResultWrapper
import com.google.gson.Gson

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import retrofit2.HttpException

class CommentRepositoryImpl(
    private val apiService: ApiService,
    private val gson: Gson
) : CommentRepository {

    private val TAG = "CommentRepository"

    /**
     * Runs on Dispatchers.IO so the blocking errorBody().string() reads and network calls stay off
     * the caller's thread.
     */
    override suspend fun getComments(regretId: String) = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Fetching comments for regretId: $regretId")
            val response = apiService.getComments(regretId)
            // A 2xx response with a null body also falls into the error branch; Retrofit gives no
            // error body for a 2xx response, so the message becomes "Error Code: 200".
            if (response.isSuccessful && response.body() != null) {
                val commentsDto = response.body()!!
                Log.d(TAG, "Fetched ${commentsDto.size} comments successfully.")
                // Map to domain list, filtering out any nulls from mapping errors
                val commentsDomain = commentsDto.mapNotNull { SocketIoManager.CommentMapper.mapDtoToDomain(it) }
                // Success can hold fewer items than the server sent: 5 DTOs with one the mapper
                // rejects gives a list of 4.
                ResultWrapper.Success(commentsDomain)
            } else {
                val errorMsg = parseError(response.errorBody()?.string(), response.code())
                Log.w(TAG, "Failed to fetch comments for $regretId: $errorMsg")
                // The HTTP status code is kept alongside the message so callers can branch on it.
                ResultWrapper.Error(errorMsg, response.code())
            }
        } catch (e: HttpException) {
            val errorMsg = parseError(e.response()?.errorBody()?.string(), e.code())
            Log.e(TAG, "Get Comments HTTP error: $errorMsg", e)
            ResultWrapper.Error("HTTP error: $errorMsg", e.code())
        } catch (e: IOException) {
            Log.e(TAG, "Get Comments network error: ${e.message}", e)
            // Network failures carry no status code, only a fixed message.
            ResultWrapper.Error("Network error fetching comments.")
        } catch (e: Exception) {
            // Handle potential 400 error if regretId format is invalid
            if (e is HttpException && e.code() == 400) {
                Log.e(TAG, "Get Comments Bad Request (likely invalid ID format): ${e.message}", e)
                ResultWrapper.Error("Invalid Regret ID format?", e.code())
            } else {
                Log.e(TAG, "Get Comments unexpected error: ${e.message}", e)
                ResultWrapper.Error("An unexpected error occurred: ${e.localizedMessage}")
            }
        }
    }

    /**
     * parentId is passed unchanged into CreateCommentRequest; the log treats a non-null value as
     * the parent of a reply.
     */
    override suspend fun createComment(regretId: String, text: String, parentId: String?) = withContext(Dispatchers.IO) {
        try {
            val request = CreateCommentRequest(regretId, text, parentId)
            Log.d(TAG, "Creating comment/reply for regret $regretId, parent $parentId")
            val response = apiService.createComment(request)

            if (response.isSuccessful && response.body() != null) {
                val createdCommentDto = response.body()!!
                Log.d(TAG, "Comment/reply created successfully: ${createdCommentDto.id}")
                val createdCommentDomain = SocketIoManager.CommentMapper.mapDtoToDomain(createdCommentDto)
                // Unlike getComments, a single mapping failure turns a successful server response
                // into an Error with no status code.
                if (createdCommentDomain != null) {
                    ResultWrapper.Success(createdCommentDomain)
                } else {
                    Log.e(TAG, "Failed to map created comment DTO to domain object.")
                    ResultWrapper.Error("Failed to process server response for created comment.")
                }
            } else {
                val errorMsg = parseError(response.errorBody()?.string(), response.code()) ?: "Failed to create comment (Code: ${response.code()})"
                Log.w(TAG, "Failed to create comment: $errorMsg")
                ResultWrapper.Error(errorMsg, response.code())
            }
        } catch (e: HttpException) {
            val errorMsg = parseError(e.response()?.errorBody()?.string(), e.code())
            Log.e(TAG, "Create Comment HTTP error: $errorMsg", e)
            ResultWrapper.Error("HTTP error: $errorMsg", e.code())
        } catch (e: IOException) {
            Log.e(TAG, "Create Comment network error: ${e.message}", e)
            ResultWrapper.Error("Network error creating comment.")
        } catch (e: Exception) {
            Log.e(TAG, "Create Comment unexpected error: ${e.message}", e)
            ResultWrapper.Error("An unexpected error occurred: ${e.localizedMessage}")
        }
    }

    /**
     * Builds an error message from a raw error body. With no body, code 404 gives "Error Code:
     * 404". A body that Gson cannot parse gives "An error occurred (Code: 404)". Otherwise it
     * returns the message field of ApiErrorResponse.
     */
    private fun parseError(errorBody: String?, code: Int): String {
        val defaultMessage = "Error Code: $code"
        return try {
            errorBody?.let {
                gson.fromJson(it, ApiErrorResponse::class.java).message
            } ?: defaultMessage
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing API error body: $errorBody", e)
            "An error occurred (Code: $code)"
        }
    }
}
