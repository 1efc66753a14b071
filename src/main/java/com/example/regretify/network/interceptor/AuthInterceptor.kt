/*
 * Adds a bearer Authorization header to each outgoing OkHttp request when the repository holds a
 * token, then passes the rebuilt request down the chain.
 */
package com.example.regretify.network.interceptor

import com.example.regretify.repository.TokenRepository

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class AuthInterceptor(
    private val tokenRepository: TokenRepository
) : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        // The token is read on every request rather than cached, so a new or cleared token applies
        // to the next call.
        val token = tokenRepository.getToken()
        val originalRequest: Request = chain.request()
        val requestBuilder = originalRequest.newBuilder()

        // Attach the bearer token only when one is stored
        token?.let {
            requestBuilder.addHeader("Authorization", "Bearer $it")
        }

        val newRequest = requestBuilder.build()
        return chain.proceed(newRequest)
    }
}
