/*
 * Declares the authentication operations an implementation must provide. The calls that yield a
 * user return ResultWrapper, and only getCurrentToken is non-suspending, so it can be read
 * synchronously.
 */
package com.example.regretify.repository

import com.example.regretify.models.domain.User
import com.example.regretify.utils.ResultWrapper

import java.io.IOException

interface AuthRepository {
    suspend fun login(email: String, password: String): ResultWrapper<User>
    suspend fun googleSignIn(idToken: String): ResultWrapper<Pair<User,Boolean>>
    @Throws(IOException::class)
    suspend fun register(username: String, email: String, password: String): ResultWrapper<User>
    suspend fun logout()
    suspend fun checkLoggedInStatus(): Boolean
    fun getCurrentToken(): String?
    suspend fun getCurrentUserProfile(): ResultWrapper<User>
}
