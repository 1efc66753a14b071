/*
 * Contract for saving, reading and clearing a single auth token.
 */
package com.example.regretify.repository

interface TokenRepository {
    fun saveToken(token: String)
    fun getToken(): String?
    fun clearToken()
}
