package com.example.regretify.repository

import android.util.Log
import com.example.regretify.models.domain.ApiErrorResponse
import com.example.regretify.models.domain.AuthRequest
import com.example.regretify.models.domain.User
import com.example.regretify.models.dto.AuthResponse
import com.example.regretify.models.dto.GoogleSignInRequest
import com.example.regretify.network.ApiService
import com.example.regretify.network.SocketIoManager
import com.example.regretify.utils.RepositoryUtils
import com.example.regretify.utils.ResultWrapper
import com.example.regretify.utils.UserMapper
import com.google.gson.Gson
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import retrofit2.Response

/**
 * Implementation of the repository for authentication.
 */
class AuthRepositoryImpl(
    private val apiService: ApiService,
    private val tokenRepository: TokenRepository,
    private val gson: Gson
) : AuthRepository {

    private val TAG = "AuthRepository"

    /**
     * Runs on Dispatchers.IO. On success it returns the mapped user together with the server's
     * isProfileComplete flag from the same response.
     */
    override suspend fun googleSignIn(idToken: String): ResultWrapper<Pair<User, Boolean>> = withContext(Dispatchers.IO) {
        try {
            val request = GoogleSignInRequest(idToken)
            val response = apiService.googleSignIn(request)

            if (response.isSuccessful && response.body() != null) {
                val authResponse = response.body()!!
                // The token is stored before mapping. If mapping throws, the token stays saved
                // while the caller gets the general-exception result.
                tokenRepository.saveToken(authResponse.token)
                val user = UserMapper.mapAuthResponseToUser(authResponse)
                return@withContext ResultWrapper.Success(Pair(user, authResponse.isProfileComplete))
            } else {
                return@withContext RepositoryUtils.handleApiError(response, "google sign-in", gson)
            }
        } catch (e: Exception) {
            return@withContext RepositoryUtils.handleGeneralException(e, "google sign-in")
        }
    }

    override suspend fun checkLoggedInStatus(): Boolean {
        // Simply check if a token exists in storage
        Log.d(TAG, "Checking logged in status...")
        // Counts as logged in whenever any token is stored. The server is not asked, so an expired
        // token still returns true.
        return tokenRepository.getToken() != null
    }

    /**
     * Not suspend, unlike checkLoggedInStatus. It reads the stored token directly and is null when
     * none is saved.
     */
    override fun getCurrentToken(): String? {
        return tokenRepository.getToken()
    }

    /**
     * A 401 clears the stored token, whether it arrives as a response code or as an HttpException.
     * Every other failure keeps the token.
     */
    override suspend fun getCurrentUserProfile(): ResultWrapper<User> =
        withContext(Dispatchers.IO) {
            try {
                val response = apiService.getUserProfile()

                if (response.isSuccessful && response.body() != null) {
                    // Map the successful response to your domain User model
                    val user = UserMapper.mapAuthResponseToUser(response.body()!!)
                    return@withContext ResultWrapper.Success(user) // Wrap in ResultWrapper
                } else {
                    // Handle 401 or general API error
                    if (response.code() == 401) {
                        // Clear token if the profile fetch fails on a protected call, and close the
                        // socket that was opened with it
                        tokenRepository.clearToken()
                        SocketIoManager.disconnect()
                    }
                    return@withContext RepositoryUtils.handleApiError(response, "get profile", gson)
                }
            } catch (e: Exception) {
                // Handle 401 specifically from Retrofit HttpException
                if (e is HttpException && e.code() == 401) {
                    tokenRepository.clearToken()
                }
                return@withContext RepositoryUtils.handleGeneralException(e, "get profile")
            }
        }

    /**
     * Helper function to map the successful response DTO to the domain User model,
     * OR handle common API errors/non-success responses.
     */
    @Throws(IOException::class)
    private fun handleAuthResponse(response: Response<AuthResponse>): ResultWrapper<User> {
        // Success needs both a 2xx code and a non-null body. A 2xx response with an empty body
        // goes to handleApiError.
        return if (response.isSuccessful && response.body() != null) {
            // SUCCESS PATH: Save token and return Success wrapper.

            val authResponse = response.body()!!
            // Save the token
            tokenRepository.saveToken(authResponse.token)
            // Map the DTO to the domain User object
            val user = UserMapper.mapAuthResponseToUser(authResponse)
            ResultWrapper.Success(user)

        } else {
            // ERROR PATH: Use the centralized error handling utility.
            RepositoryUtils.handleApiError(response, "auth action", gson)
        }
    }

    /**
     * Attempts to map an AuthResponse into a ResultWrapper.Success<User>.
     * If the response is not successful, it returns a non-specific ResultWrapper.Error.
     */
    fun mapAuthResponseToUserResult(response: Response<AuthResponse>, logContext: String): ResultWrapper<User> {

        // 1. Attempt the Mapping
        return if (response.isSuccessful && response.body() != null) {
            // Map the successful response to your domain User model
            val user = mapAuthResponseToUser(response.body()!!)
            ResultWrapper.Success(user)
        }
        // 2. If the response was not successful, return a generic error.
        else {
            // This error carries no status code, and logContext appears only in the message text.
            ResultWrapper.Error("Mapping failed or response was unsuccessful for $logContext")
        }
    }

    /**
     * Helper function to map API response DTO to our Domain User model
     */
    fun mapAuthResponseToUser(dto: AuthResponse): User {
        // Field-for-field the same User that login and register build inline. A new User field
        // must be added in all three places.
        return User(
            id = dto.id,
            username = dto.username,
            name = dto.name,
            email = dto.email,
            bio = dto.bio,
            location = dto.location,
            website = dto.website,
            avatar = dto.avatar,
            coverImage = dto.coverImage,
            createdAt = dto.createdAt
        )
    }

    /**
     * Unlike googleSignIn and getCurrentUserProfile, this does not switch to Dispatchers.IO. It
     * runs on the caller's context, including the blocking errorBody().string() read.
     */
    override suspend fun login(email: String, password: String): ResultWrapper<User> {
        return try {
            val request = AuthRequest(email = email, password = password)
            Log.d(TAG, "Attempting login for email: $email")
            val response = apiService.login(request)

            if (response.isSuccessful && response.body() != null) {
                val authResponse = response.body()!!
                Log.d(TAG, "Login successful for user: ${authResponse.username}")
                // Save the received token
                tokenRepository.saveToken(authResponse.token)

                // Map the API response DTO to our domain User model
                val user = User(
                    id = authResponse.id,
                    username = authResponse.username,
                    name = authResponse.name,
                    email = authResponse.email,
                    bio = authResponse.bio,
                    location = authResponse.location,
                    website = authResponse.website,
                    avatar = authResponse.avatar,
                    coverImage = authResponse.coverImage,
                    createdAt = authResponse.createdAt
                )
                ResultWrapper.Success(user)
            } else {
                // Handle API errors (e.g., 401 - Unauthorized)
                val errorMsg = parseError(response.errorBody()?.string(), response.code())
                Log.w(TAG, "Login failed: $errorMsg (Code: ${response.code()})")
                // A non-2xx response returns the parsed message without a prefix. Only the
                // HttpException path adds "HTTP error: ".
                ResultWrapper.Error(errorMsg, response.code())
            }

        } catch (e: HttpException) {
            // Catch specific HTTP errors not handled by simple success/error check
            val errorMsg = parseError(e.response()?.errorBody()?.string(), e.code())
            Log.e(TAG, "Login HTTP error: $errorMsg", e)
            ResultWrapper.Error("HTTP error: $errorMsg", e.code())

        } catch (e: IOException) {
            // Catch network/connectivity errors
            Log.e(TAG, "Login network error: ${e.message}", e)
            // Network failures carry no status code and a fixed message.
            ResultWrapper.Error("Network error. Please check connection.")

        } catch (e: Exception) {
            // Catch all other unexpected errors
            Log.e(TAG, "Login unexpected error: ${e.message}", e)
            ResultWrapper.Error("An unexpected error occurred: ${e.localizedMessage}")
        }
    }

    override suspend fun register(username: String, email: String, password: String): ResultWrapper<User> {
        return try {
            // API signup expects username, email, and password
            val request = AuthRequest(username = username, email = email, password = password)
            Log.d(TAG, "Attempting registration for username: $username, email: $email")
            val response = apiService.signup(request)

            if (response.isSuccessful && response.body() != null) {
                val authResponse = response.body()!!
                Log.d(TAG, "Registration successful for user: ${authResponse.username}")
                // Save the received token
                tokenRepository.saveToken(authResponse.token)

                // Map the API response DTO to our domain User model
                val user = User(
                    id = authResponse.id,
                    username = authResponse.username,
                    name = authResponse.name,
                    email = authResponse.email,
                    bio = authResponse.bio,
                    location = authResponse.location,
                    website = authResponse.website,
                    avatar = authResponse.avatar,
                    coverImage = authResponse.coverImage,
                    createdAt = authResponse.createdAt
                )
                ResultWrapper.Success(user)
            } else {
                val errorMsg = parseError(response.errorBody()?.string(), response.code())
                Log.w(TAG, "Registration failed: $errorMsg (Code: ${response.code()})")
                ResultWrapper.Error(errorMsg, response.code())
            }

        } catch (e: HttpException) {
            val errorMsg = parseError(e.response()?.errorBody()?.string(), e.code())
            Log.e(TAG, "Registration HTTP error: $errorMsg", e)
            ResultWrapper.Error("HTTP error: $errorMsg", e.code())

        } catch (e: IOException) {
            Log.e(TAG, "Registration network error: ${e.message}", e)
            ResultWrapper.Error("Network error. Please check connection.")

        } catch (e: Exception) {
            Log.e(TAG, "Registration unexpected error: ${e.message}", e)
            ResultWrapper.Error("An unexpected error occurred: ${e.localizedMessage}")
        }
    }

    override suspend fun logout() {
        Log.d(TAG, "Logging out, clearing token.")
        // Only the local token is removed and the socket closed, so the next user's connect()
        // builds a socket with the new token. No logout request is sent to the server.
        tokenRepository.clearToken()
        SocketIoManager.disconnect()
    }

    /**
     * Helper function to extract an error message from the API response body.
     */
    private fun parseError(errorBody: String?, code: Int): String {
        return try {
            // Attempt to parse the JSON error if possible
            if (errorBody != null) {
                val errorResponse = gson.fromJson(errorBody, ApiErrorResponse::class.java)
                errorResponse.message ?: "Error Code: $code"
            } else {
                "Error Code: $code"
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing API error body: $errorBody", e)
            // Fallback if JSON parsing fails
            "An error occurred (Code: $code)"
        }
    }
}
