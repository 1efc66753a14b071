/*
 * Runs user, regret and community searches against ApiService and turns each response into a
 * ResultWrapper of domain models. Each public search follows the same path: switch to the IO
 * dispatcher, call the endpoint, map a successful non-null body, or else build an Error from
 * parseError with a per-search fallback message and the HTTP code. Any exception thrown along the
 * way, including while reading the error body, becomes an Error through handleGeneralException.
 * The injected Gson is used only to read error bodies.
 */
package com.example.regretify.repository

import android.util.Log
import com.example.regretify.models.domain.ApiErrorResponse
import com.example.regretify.models.domain.Community
import com.example.regretify.models.domain.CommunityJoinType
import com.example.regretify.models.domain.Regret
import com.example.regretify.models.domain.User
import com.example.regretify.models.dto.CommunityDto
import com.example.regretify.network.ApiService
import com.example.regretify.network.SocketIoManager
import com.example.regretify.utils.ResultWrapper
import com.google.gson.Gson
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException

class SearchRepositoryImpl(
    private val apiService: ApiService,
    private val gson: Gson
) : SearchRepository {

    private val TAG = "SearchRepositoryImpl"

    /**
     * Runs on Dispatchers.IO, so both the network call and the blocking read of the error body
     * happen off the caller's thread.
     */
    override suspend fun searchUsers(query: String): ResultWrapper<List<User>> = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Searching users for query: $query")
            val response = apiService.searchUsers(query)
            // A successful status with a null body goes to the error branch, so the caller gets an
            // Error carrying that success code rather than an empty list.
            if (response.isSuccessful && response.body() != null) {
                val userList = response.body()!!.map { dto -> // This is UserRefDto
                    // Only id, username, name and avatar are known from a search result
                    User(
                        dto.id,
                        dto.username,
                        null,
                        dto.name,
                        null,
                        null,
                        null,
                        dto.avatar,
                        null,
                        null
                    )
                }
                ResultWrapper.Success(userList)
            } else {
                // parseError gives null when there is no error body, so the elvis supplies fixed
                // text; for example, a 500 with no error body yields Error("User search failed",
                // 500).
                val err = parseError(response.errorBody()?.string(), response.code()) ?: "User search failed"
                Log.w(TAG, "API Error (searchUsers): $err")
                ResultWrapper.Error(err, response.code())
            }
        } catch (e: Exception) {
            handleGeneralException(e, "search users")
        }
    }

    override suspend fun searchRegrets(query: String): ResultWrapper<List<Regret>> = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Searching regrets for query: $query")
            val response = apiService.searchRegrets(query)
            if (response.isSuccessful && response.body() != null) {
                // Regret DTOs go through RegretMapper, nested in SocketIoManager, instead of a
                // mapping written in this class.
                val regrets = SocketIoManager.RegretMapper.mapDtoListToDomain(response.body()!!)
                ResultWrapper.Success(regrets)
            } else {
                val err = parseError(response.errorBody()?.string(), response.code()) ?: "Regret search failed"
                Log.w(TAG, "API Error (searchRegrets): $err")
                ResultWrapper.Error(err, response.code())
            }
        } catch (e: Exception) {
            handleGeneralException(e, "search regrets")
        }
    }

    override suspend fun searchCommunities(query: String): ResultWrapper<List<Community>> = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Searching communities for query: $query")
            val response = apiService.searchCommunities(query)
            if (response.isSuccessful && response.body() != null) {
                // Each DTO is passed to mapCommunityDtoToDomain, and any entry for which it
                // returns null is dropped from the list.
                val communityList = response.body()!!.mapNotNull { dto -> // This is CommunityDto
                    mapCommunityDtoToDomain(dto)
                }
                ResultWrapper.Success(communityList)
            } else {
                val err = parseError(response.errorBody()?.string(), response.code()) ?: "Community search failed"
                Log.w(TAG, "API Error (searchCommunities): $err")
                ResultWrapper.Error(err, response.code())
            }
        } catch (e: Exception) {
            handleGeneralException(e, "search communities")
        }
    }

    // Helper for mapping CommunityDto to Community domain model
    private fun mapCommunityDtoToDomain(dto: CommunityDto): Community? {
        // Copies fields one to one and flattens the nested creator into three fields. joinType is
        // matched case-insensitively, so "Open" or "OPEN" gives OPEN, while any other value such
        // as "invite" is logged and becomes UNKNOWN instead of failing the whole search.
        return Community(
            id = dto.id,
            name = dto.name,
            description = dto.description,
            creatorUsername = dto.creator.username,

            creatorAvatar = dto.creator.avatar,
            creatorId = dto.creator.id,

            joinType = when (dto.joinType.lowercase()) {
                "open" -> CommunityJoinType.OPEN
                "request" -> CommunityJoinType.REQUEST
                else -> {
                    Log.w(TAG, "Unknown community join type: ${dto.joinType}")
                    CommunityJoinType.UNKNOWN
                }
            },
            icon = dto.icon,
            banner = dto.banner,
            memberCount = dto.memberCount,
            createdAt = dto.createdAt
        )
    }

    /**
     * The generic T lets one helper serve each search's result type. An HttpException keeps its
     * status, so a 503 becomes Error("HTTP error: 503", 503); an IOException gives a network
     * message with no code; anything else names the operation passed in, such as "search regrets".
     */
    private fun <T> handleGeneralException(e: Exception, operation: String): ResultWrapper<T> {
        return when (e) {
            is HttpException -> ResultWrapper.Error("HTTP error: ${e.code()}", e.code())
            is IOException -> ResultWrapper.Error("Network error.")
            else -> ResultWrapper.Error("Unexpected error during $operation.")
        }
    }

    /**
     * Returns null when there is no error body, or when the JSON parses but has no message, so
     * callers fall back to their own text. Malformed JSON instead yields a message with the code,
     * such as "Error parsing response (400)", and the caller's fallback does not replace it.
     */
    private fun parseError(errorBody: String?, code: Int): String? {
        return errorBody?.let {
            try {
                gson.fromJson(it, ApiErrorResponse::class.java)?.message
            } catch (e: Exception) { "Error parsing response ($code)" }
        }
    }
}
