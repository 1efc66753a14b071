package com.example.regretify.utils

import android.util.Log
import com.example.regretify.models.domain.ApiErrorResponse
import com.google.gson.Gson
import java.io.IOException
import retrofit2.HttpException
import retrofit2.Response

object RepositoryUtils {

    private const val TAG = "RepositoryUtils"

    /**
     * Parses an error response from a Retrofit API call.
     *
     * @param response The Retrofit response object.
     * @param context A string describing the operation context for logging (e.g., "Login", "Register").
     * @param gson The Gson instance used for parsing the error body.
     * @return An Error result wrapper containing the error message and HTTP code.
     */
    fun <T> handleApiError(
        response: Response<T>,
        context: String,
        gson: Gson
    ): ResultWrapper.Error {
        // string() consumes the body and yields null when there is none, so it is read once here.
        val errorBody = response.errorBody()?.string()
        val parsedError = parseError(errorBody, response.code(), gson)
        // A missing or unparseable body, or one without a message, gives a generic text, e.g. a
        // 500 during Login gives "API Error (Login, Code: 500)".
        val errorMessage = parsedError ?: "API Error ($context, Code: ${response.code()})"

        Log.w(TAG, "API Error ($context): $errorMessage | Code: ${response.code()}")

        // The code here is always the response's HTTP status.
        return ResultWrapper.Error(errorMessage, response.code())
    }

    /**
     * Handles general exceptions that occur during repository operations.
     *
     * @param e The exception that was thrown.
     * @param context A string describing the operation context for logging.
     * @return An Error result wrapper containing a relevant error message and possibly the HTTP code.
     */
    fun handleGeneralException(e: Exception, context: String): ResultWrapper.Error {
        // Only the HTTP and network messages leave out the exception's own text; a null localized
        // message reads "Unknown".
        val errorMessage = when (e) {
            is HttpException -> {
                "HTTP error ($context, Code: ${e.code()})"
            }
            is IOException -> {
                "Network error during $context."
            }
            else -> {
                "Unexpected error during $context: ${e.localizedMessage ?: "Unknown"}"
            }
        }

        // Log different exception types appropriately
        when (e) {
            is HttpException -> Log.e(TAG, "HTTP Exception ($context): ${e.message}", e)
            is IOException -> Log.e(TAG, "Network Exception ($context): ${e.message}", e)
            else -> Log.e(TAG, "Unexpected Exception ($context): ${e.message}", e)
        }

        // Return with code if available (for HttpException)
        return when (e) {
            is HttpException -> ResultWrapper.Error(errorMessage, e.code())
            else -> ResultWrapper.Error(errorMessage)
        }
    }

    /**
     * Helper function to parse error message from API response
     */
    private fun parseError(errorBody: String?, code: Int, gson: Gson): String? {
        // No body means no parse attempt, so the caller uses its fallback message.
        if (errorBody == null) return null

        // Any parse failure returns null instead of throwing, so error handling itself never fails
        // on a bad body.
        return try {
            // Attempt to parse as ApiErrorResponse
            val apiError = gson.fromJson(errorBody, ApiErrorResponse::class.java)
            apiError?.message // Return the message if parsing succeeds
        } catch (e: Exception) {
            // If parsing fails (not valid JSON or wrong structure), log it
            Log.e(TAG, "Error parsing API error body: $errorBody", e)
            null // Indicate that the error body couldn't be parsed
        }
    }
}
