/*
 * Implements TokenRepository by passing each call straight to UserPreferences with no caching, so
 * each read returns whatever UserPreferences gives back, and clearToken calls its clear method.
 */
package com.example.regretify.repository

import com.example.regretify.data.local.UserPreferences

class TokenRepositoryImpl(
    private val userPreferences: UserPreferences
) : TokenRepository {
    override fun saveToken(token: String) {
        userPreferences.saveAuthToken(token)
    }

    override fun getToken(): String? {
        return userPreferences.getAuthToken()
    }

    override fun clearToken() {
        userPreferences.clear()
    }
}
