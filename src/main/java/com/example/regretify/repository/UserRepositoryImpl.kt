/*
 * Implements UserRepository by calling ApiService on the IO dispatcher and turning each Retrofit
 * Response into a ResultWrapper Success or Error. Calls that return an AuthResponse go through
 * mapAuthResponseToUserResult, which copies its fields into a User. List calls map regret DTOs
 * with SocketIoManager.RegretMapper, or map user references into partial Users. A non-2xx reply is
 * read by parseError for a backend message, and a thrown exception is sorted by
 * handleGeneralException into HTTP, network or other errors. The only state is the injected
 * ApiService and Gson and the log tag.
 */
package com.example.regretify.repository

import android.util.Log

import com.example.regretify.models.domain.ApiErrorResponse
import com.example.regretify.models.domain.Regret
import com.example.regretify.models.domain.User
import com.example.regretify.models.dto.AuthResponse
import com.example.regretify.models.dto.CheckUsernameRequest
import com.example.regretify.models.dto.CheckUsernameResponse
import com.example.regretify.models.dto.CompleteProfileRequest
import com.example.regretify.models.dto.UpdateProfileRequest
import com.example.regretify.network.ApiService
import com.example.regretify.network.SocketIoManager
import com.example.regretify.utils.RepositoryUtils
import com.example.regretify.utils.ResultWrapper
import com.google.gson.Gson
import com.google.gson.JsonObject

import java.io.IOException
import java.io.InputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

import retrofit2.HttpException
import retrofit2.Response

/**
 * Holds no cached data, so every call goes to the network again; Gson is used only to read error
 * bodies.
 */
class UserRepositoryImpl(
    private val apiService: ApiService,
    private val gson: Gson
) : UserRepository {

    /**
     * Shared log tag for every Log call in this class.
     */
    private val TAG = "UserRepository"

    override suspend fun getUserProfile(): ResultWrapper<User> = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Fetching user profile...")
            val response = apiService.getUserProfile()
            // Success needs both a 2xx code and a non-null body; any other reply becomes an Error
            // that carries the HTTP code.
            mapAuthResponseToUserResult(response, "fetch profile") // Use centralized mapper
        } catch (e: Exception) {
            handleGeneralException(e, "fetch profile") // Use centralized handler
        }
    }

    /**
     * Unlike the other methods, this one sends errors through RepositoryUtils rather than this
     * class's private helpers.
     */
    override suspend fun checkUsernameAvailability(username: String): ResultWrapper<CheckUsernameResponse> =
        withContext(Dispatchers.IO) {
            try {
                val request = CheckUsernameRequest(username)
                val response = apiService.checkUsernameAvailability(request)
                if (response.isSuccessful && response.body() != null) {
                    ResultWrapper.Success(response.body()!!)
                } else {
                    // An error body that carries "available" is still an availability answer.
                    // peek() leaves the body unread for handleApiError.
                    val errorBodyString = response.errorBody()?.source()?.peek()?.readUtf8()
                    // A null or unparsable error body leaves errorJson null, so the reply falls
                    // through to the error handler instead of throwing here.
                    val errorJson = try { gson.fromJson(errorBodyString, JsonObject::class.java) } catch (e: Exception) { null }
                    // For example, a non-2xx reply whose body is {"available":false,...} comes
                    // back as Success, so callers see a taken name as data, not as a failure.
                    if (errorJson?.has("available") == true) {
                        // Converts the already parsed JsonObject tree straight into the DTO,
                        // without reading the text again.
                        ResultWrapper.Success(gson.fromJson(errorJson, CheckUsernameResponse::class.java)) // Return parsed data
                    } else {
                        RepositoryUtils.handleApiError(response, "check username", gson) // Use centralized handler
                    }
                }
            } catch (e: Exception) {
                RepositoryUtils.handleGeneralException(e, "check username") // Use centralized handler
            }
        }

    override suspend fun completeUserProfile(name: String, username: String): ResultWrapper<User> =
        withContext(Dispatchers.IO) {
            try {
                val request = CompleteProfileRequest(name, username)
                // Sends name and username in one request, and gets the whole profile back in the
                // same AuthResponse shape as the profile fetch.
                val response = apiService.completeUserProfile(request)
                mapAuthResponseToUserResult(response, "complete profile") // Use centralized mapper
            } catch (e: Exception) {
                handleGeneralException(e, "complete profile") // Use centralized handler
            }
        }

    override suspend fun updateUserProfile(request: UpdateProfileRequest): ResultWrapper<User> =
        withContext(Dispatchers.IO) {
            try {
                Log.d(TAG, "Updating user profile...")
                // The caller builds the UpdateProfileRequest, and it is passed on unchanged.
                val response = apiService.updateUserProfile(request)
                mapAuthResponseToUserResult(response, "update profile") // Use centralized mapper
            } catch (e: Exception) {
                handleGeneralException(e, "update profile") // Use centralized handler
            }
        }


    // **Centralized Image Update Helper**
    private suspend fun updateUserImage(
        endpointCall: suspend (MultipartBody.Part) -> Response<AuthResponse>,
        imageStream: InputStream,
        fileName: String,
        mimeType: String,
        partName: String,
        logContext: String
    ): ResultWrapper<User> = withContext(Dispatchers.IO) {
        // updateUserImage takes ownership of imageStream: the stream is read and closed here, so
        // callers must not reuse it.
        try {
            Log.d(TAG, "Uploading $logContext...")
            // readBytes loads the whole image into memory before upload. An unparsable mimeType
            // gives a null media type rather than an exception.
            val requestBody = imageStream.readBytes().toRequestBody(mimeType.toMediaTypeOrNull())
            // partName is the multipart form field the server reads. fileName is sent as the
            // part's filename.
            val part = MultipartBody.Part.createFormData(partName, fileName, requestBody)

            // endpointCall is a method reference such as apiService::updateUserAvatar, so both
            // image uploads share this code.
            val response = endpointCall(part)
            mapAuthResponseToUserResult(response, logContext) // Use centralized mapper
        } catch (e: Exception) {
            handleGeneralException(e, logContext) // Use centralized handler
        } finally {
            // Runs on success, error and exception alike. A failure while closing is ignored so
            // that it cannot replace the upload's result.
            try { imageStream.close() } catch (_: IOException) {}
        }
    }

    /**
     * Uploads under the form field "avatar" and uses "avatar" in log and error text.
     */
    override suspend fun updateUserAvatar(imageStream: InputStream, fileName: String, mimeType: String): ResultWrapper<User> =
        updateUserImage(apiService::updateUserAvatar, imageStream, fileName, mimeType, "avatar", "avatar")

    /**
     * Same path as the avatar upload, but with the form field "coverImage" and the log text "cover
     * image".
     */
    override suspend fun updateUserCoverImage(imageStream: InputStream, fileName: String, mimeType: String): ResultWrapper<User> =
        updateUserImage(apiService::updateUserCoverImage, imageStream, fileName, mimeType, "coverImage", "cover image")


    override suspend fun getPublicUserProfile(userId: String): ResultWrapper<User> = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Fetching public profile for user: $userId")
            // userId is put into the request as given, with no check for blank or malformed
            // values.
            val response = apiService.getPublicUserProfile(userId)
            mapAuthResponseToUserResult(response, "fetch public profile") // Use centralized mapper
        } catch (e: Exception) {
            handleGeneralException(e, "fetch public profile") // Use centralized handler
        }
    }

    /**
     * Does not use mapAuthResponseToUserResult, because the body is a list of regret DTOs rather
     * than an AuthResponse.
     */
    override suspend fun getUserRepliedRegrets(userId: String): ResultWrapper<List<Regret>> = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Fetching replied-to regrets for user: $userId")
            val response = apiService.getUserRepliedRegrets(userId)
            if (response.isSuccessful && response.body() != null) {
                val regretDtos = response.body()!!
                // The DTO-to-domain conversion is delegated to RegretMapper, so these regrets are
                // built the same way as those mapped in SocketIoManager.
                val regrets = SocketIoManager.RegretMapper.mapDtoListToDomain(regretDtos)
                Log.d(TAG, "Fetched ${regrets.size} replied-to regrets.")
                ResultWrapper.Success(regrets)
            } else {
                // Centralized error handling with generic message
                val errorMsg = parseError(response.errorBody()?.string(), response.code()) ?: "Failed to fetch replied regrets (Code: ${response.code()})"
                ResultWrapper.Error(errorMsg, response.code())
            }
        } catch (e: Exception) {
            handleGeneralException(e, "fetch replied regrets") // Use centralized handler
        }
    }

    override suspend fun getUserRegrets(userId: String): ResultWrapper<List<Regret>> = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Fetching regrets for user: $userId")
            // Fetches the user's own regrets, where the method above fetches the regrets the user
            // replied to; otherwise both follow the same success and error path.
            val response = apiService.getUserRegrets(userId)
            if (response.isSuccessful && response.body() != null) {
                val regretDtos = response.body()!!
                // Use centralized mapping
                val regrets = SocketIoManager.RegretMapper.mapDtoListToDomain(regretDtos)
                ResultWrapper.Success(regrets)
            } else {
                // Centralized error handling with generic message
                val errorMsg = parseError(response.errorBody()?.string(), response.code()) ?: "Failed to fetch user regrets (Code: ${response.code()})"
                ResultWrapper.Error(errorMsg, response.code())
            }
        } catch (e: Exception) {
            handleGeneralException(e, "fetch user regrets") // Use centralized handler
        }
    }

    override suspend fun getUserSuggestions(limit: Int): ResultWrapper<List<User>> = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Fetching user suggestions...")
            // limit is passed to the API unchanged; this code does not check its range.
            val response = apiService.getUserSuggestions(limit)
            if (response.isSuccessful && response.body() != null) {
                val userRefDtos = response.body()!!
                // Each reference DTO supplies only id, username, name and avatar. Every other User
                // field is set to null, so these Users are partial.
                val suggestedUsers = userRefDtos.map { userRefDto ->
                    User(
                        id = userRefDto.id,
                        username = userRefDto.username,
                        name = userRefDto.name,
                        avatar = userRefDto.avatar,
                        email = null, bio = null, location = null, website = null, coverImage = null, createdAt = null
                    )
                }
                ResultWrapper.Success(suggestedUsers)
            } else {
                // Centralized error handling with generic message
                val errorMsg = parseError(response.errorBody()?.string(), response.code()) ?: "Failed to fetch suggestions (Code: ${response.code()})"
                // The only list method that logs its API errors.
                Log.w(TAG, "API Error (getUserSuggestions): $errorMsg")
                ResultWrapper.Error(errorMsg, response.code())
            }
        } catch (e: Exception) {
            handleGeneralException(e, "fetch user suggestions") // Use centralized handler
        }
    }

    // --- Centralized Error/Mapping Helpers ---

    private fun mapAuthResponseToUserResult(response: Response<AuthResponse>, context: String): ResultWrapper<User> {
        // For a 2xx reply with an empty body, Retrofit's errorBody() is null, so parseError
        // returns null. A 204, for example, then becomes "Failed to fetch profile (Code: 204)".
        return if (response.isSuccessful && response.body() != null) {
            val authResponse = response.body()!!
            // Copies the profile fields one to one, with no defaults and no validation.
            val user = User(
                id = authResponse.id,
                username = authResponse.username,
                email = authResponse.email,
                name = authResponse.name,
                bio = authResponse.bio,
                location = authResponse.location,
                website = authResponse.website,
                avatar = authResponse.avatar,
                coverImage = authResponse.coverImage,
                createdAt = authResponse.createdAt
            )
            ResultWrapper.Success(user)
        } else {
            // Example: context "update profile" with a 500 reply and no body gives "Failed to
            // update profile (Code: 500)".
            val errorMsg = parseError(response.errorBody()?.string(), response.code()) ?: "Failed to $context (Code: ${response.code()})"
            Log.w(TAG, "API Error ($context): $errorMsg")
            ResultWrapper.Error(errorMsg, response.code())
        }
    }

    /**
     * Generic in T, so every method can return its result from this helper whatever its success
     * type.
     */
    private fun <T> handleGeneralException(e: Exception, context: String): ResultWrapper<T> {
        return when (e) {
            is HttpException -> {
                // Reads the error body from the exception's own response and sends it through the
                // same parseError path as non-2xx replies.
                val errorBody = e.response()?.errorBody()?.string()
                val errorMsg = parseError(errorBody, e.code()) ?: "HTTP error ($context, Code: ${e.code()})"
                Log.e(TAG, "HTTP Exception ($context): $errorMsg", e)
                ResultWrapper.Error(errorMsg, e.code())
            }
            is IOException -> {
                Log.e(TAG, "Network Exception ($context): ${e.message}", e)
                // The Error for a network failure carries no HTTP code, because none was received.
                ResultWrapper.Error("Network error during $context.")
            }
            else -> {
                Log.e(TAG, "Unexpected Exception ($context): ${e.message}", e)
                // Falls back to "Unknown" when the exception has no localized message.
                ResultWrapper.Error("Unexpected error during $context: ${e.localizedMessage ?: "Unknown"}")
            }
        }
    }

    // parseError handles backend messages and provides generic fallbacks
    private fun parseError(errorBody: String?, code: Int): String? {
        // A null body returns null, and the caller then builds its own "Failed to …" message.
        if (errorBody != null) {
            try {
                // Try to parse backend error first
                val backendError = gson.fromJson(errorBody, ApiErrorResponse::class.java)
                // Returns the message parsed from the backend's JSON error shape; no code-based
                // text is used on this path.
                return backendError.message // Return backend specific message
            } catch (parseException: Exception) {
                // The raw body is logged so that replies which are not JSON can still be seen in
                // the logs.
                Log.e(TAG, "Error parsing API error body: $errorBody", parseException)
                // Fallback for non-JSON or parsing errors
                when (code) {
                    401 -> return "Error response format incorrect (Code: 401)"
                    403 -> return "Error response format incorrect (Code: 403)"
                    404 -> return "Error response format incorrect (Code: 404)"
                    409 -> return "Error response format incorrect (Code: 409)"
                    500 -> return "Error response format incorrect (Code: 500)"
                    else -> return "Error response format incorrect (Code: $code)"
                }
            }
        }
        // If error body is null, return null
        return null
    }
}
