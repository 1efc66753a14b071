package com.example.regretify.testing

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.atomic.AtomicInteger

/** Talks to the stub server (stubs/server) directly, to set up accounts and act as a second user in tests. */
object StubServer {
    val url: String = System.getProperty("regretify.serverUrl") ?: "http://127.0.0.1:3000"

    data class Account(val id: String, val username: String, val email: String, val password: String, val token: String)

    private val client = OkHttpClient()
    private val gson = Gson()
    private val counter = AtomicInteger()
    private val run = System.currentTimeMillis().toString(36)

    /** Signs up a new, unique user and returns its account with the token. */
    fun signUp(prefix: String = "user"): Account {
        val username = "${prefix}_${run}_${counter.incrementAndGet()}"
        val email = "$username@test.example"
        val password = "secret123"
        val body = request("POST", "api/auth/signup", null,
            mapOf("username" to username, "email" to email, "password" to password)).asJsonObject
        return Account(body["_id"].asString, username, email, password, body["token"].asString)
    }

    /** Sends one request; returns the parsed JSON body, or throws with the server's answer on a non-2xx status. */
    fun request(method: String, path: String, token: String?, body: Any? = null): JsonElement {
        val requestBody = body?.let { gson.toJson(it).toRequestBody("application/json".toMediaType()) }
            ?: if (method == "GET" || method == "DELETE") null else "{}".toRequestBody("application/json".toMediaType())
        val builder = Request.Builder().url("$url/$path").method(method, requestBody)
        token?.let { builder.header("Authorization", "Bearer $it") }
        client.newCall(builder.build()).execute().use { response ->
            val text = response.body?.string().orEmpty()
            check(response.isSuccessful) { "$method $path -> ${response.code}: $text" }
            return JsonParser.parseString(text.ifEmpty { "null" })
        }
    }
}
