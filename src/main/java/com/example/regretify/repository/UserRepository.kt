/*
 * Declares operations for user profiles, username checks, a user's regrets and replies,
 * suggestions and image uploads. Each one suspends and returns a ResultWrapper, so callers handle
 * success and failure through one type.
 */
package com.example.regretify.repository

import com.example.regretify.models.domain.Regret
import com.example.regretify.models.domain.User
import com.example.regretify.models.dto.CheckUsernameResponse
import com.example.regretify.models.dto.UpdateProfileRequest
import com.example.regretify.utils.ResultWrapper
import java.io.InputStream

interface UserRepository {
    suspend fun getUserProfile(): ResultWrapper<User>
    /**
     * Unlike getUserProfile, this result is nullable, so an implementation may report success with
     * no user.
     */
    suspend fun getPublicUserProfile(userId: String): ResultWrapper<User?>
    suspend fun completeUserProfile(name: String, username: String): ResultWrapper<User>
    suspend fun updateUserProfile(request: UpdateProfileRequest): ResultWrapper<User>
    suspend fun checkUsernameAvailability(username: String): ResultWrapper<CheckUsernameResponse>
    suspend fun getUserRegrets(userId: String): ResultWrapper<List<Regret>>
    suspend fun getUserRepliedRegrets(userId: String): ResultWrapper<List<Regret>>
    /**
     * Callers that leave out limit ask for 10 suggestions.
     */
    suspend fun getUserSuggestions(limit: Int = 10): ResultWrapper<List<User>>
    /**
     * Image uploads take a raw stream plus a file name and MIME type, and return the updated User.
     */
    suspend fun updateUserAvatar(imageStream: InputStream, fileName: String, mimeType: String): ResultWrapper<User>
    suspend fun updateUserCoverImage(imageStream: InputStream, fileName: String, mimeType: String): ResultWrapper<User>
}
