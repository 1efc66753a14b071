package com.example.regretify.utils

import com.example.regretify.models.domain.User
import com.example.regretify.models.dto.AuthResponse
import retrofit2.Response

/**
 * Object to handle mapping from the Data Transfer Object (DTO)
 * to the Domain Model (User).
 */
object UserMapper {

    // Maps the AuthResponse data from the API to the application's User domain model.
    fun mapAuthResponseToUser(dto: AuthResponse): User {
        // Copies every field one-to-one, with no defaults or checks.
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
     * A shared function to safely extract and map the user data from a Retrofit Response<AuthResponse>.
     *
     * @param response The raw Retrofit response containing AuthResponse.
     * @param logContext A string used for descriptive logging (e.g., "login", "register").
     * @return A ResultWrapper containing either the mapped User (Success) or an Error message.
     */
    fun mapAuthResponseToUserResult(
        response: Response<AuthResponse>,
        logContext: String
    ): ResultWrapper<User> {
        // A success status with no body counts as an error, so Success always holds a user.
        return if (response.isSuccessful && response.body() != null) {
            val dto = response.body()!!
            val user = mapAuthResponseToUser(dto)
            ResultWrapper.Success(user)
        } else {
            // Unlike handleApiError, this leaves the error body unread and attaches no HTTP code.
            ResultWrapper.Error("Mapping failed or response was unsuccessful for $logContext")
        }
    }
}
