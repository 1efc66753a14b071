package com.example.regretify.network

import com.example.regretify.network.interceptor.AuthInterceptor
import com.example.regretify.repository.TokenRepository
import com.example.regretify.utils.Constants
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the Retrofit client. Every ApiService path already starts with "api/", so the base URL
 * is the bare host; the system property regretify.serverUrl points it at another server.
 */
object RetrofitClient {

    fun createRetrofit(tokenRepository: TokenRepository): Retrofit {
        val okHttpClient = OkHttpClient.Builder()
            .addInterceptor(AuthInterceptor(tokenRepository))
            .build()
        return Retrofit.Builder()
            .baseUrl(System.getProperty("regretify.serverUrl") ?: Constants.BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    fun createApiService(retrofit: Retrofit): ApiService = retrofit.create(ApiService::class.java)
}
