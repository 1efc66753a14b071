/*
 * Wraps the friend endpoints of ApiService in ResultWrapper results, so callers get either mapped
 * domain data or an error message with an optional HTTP code instead of raw Retrofit responses or
 * exceptions. Mutations go through handleSimpleAction and list queries through
 * handleFriendListFetch, which turns each PopulatedFriendshipDto into FriendshipInfo. The single
 * and batch status queries build (status, friendshipId) pairs themselves. Every path runs its
 * network call inside withContext(Dispatchers.IO) and shares parseError for non-2xx bodies and
 * handleGeneralException for thrown exceptions.
 */
package com.example.regretify.repository

import android.util.Log
import com.example.regretify.models.domain.FriendshipInfo
import com.example.regretify.models.domain.FriendshipStatus
import com.example.regretify.models.domain.User
import com.example.regretify.models.dto.PopulatedFriendshipDto
import com.example.regretify.models.dto.ResponseMessageDto
import com.example.regretify.models.dto.TargetUserIdsDto
import com.example.regretify.network.ApiService
import com.example.regretify.utils.ResultWrapper
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import retrofit2.Response
import java.io.IOException

/**
 * Gson is used here only to read API error bodies in parseError; response bodies are already
 * converted by ApiService.
 */
class FriendRepositoryImpl(
    private val apiService: ApiService,
    private val gson: Gson
) : FriendRepository {
    /**
     * Shared log tag for every Log call in the class, including the helpers.
     */
    private val TAG = "FriendRepositoryImpl"

    // --- Transmisión de Mutaciones (Acciones) ---

    override suspend fun sendFriendRequest(userId: String): ResultWrapper<Unit> {
        // Success carries no data: any 2xx counts as done and the response body is ignored, so
        // callers must re-query lists or statuses to see the new state.
        return handleSimpleAction { apiService.sendFriendRequest(userId) }
    }

    override suspend fun acceptFriendRequest(requestId: String): ResultWrapper<Unit> {
        return handleSimpleAction { apiService.acceptFriendRequest(requestId) }
    }

    override suspend fun rejectOrCancelRequest(requestId: String): ResultWrapper<Unit> {
        return handleSimpleAction { apiService.rejectOrCancelRequest(requestId) }
    }

    override suspend fun removeFriend(friendshipId: String): ResultWrapper<Unit> {
        return handleSimpleAction { apiService.removeFriend(friendshipId) }
    }

    // --- Obtención de Información y Listas (Queries) ---

    override suspend fun getMyFriends(): ResultWrapper<List<FriendshipInfo>> {
        return handleFriendListFetch { apiService.getMyFriends() }
    }

    override suspend fun getPendingReceivedRequests(): ResultWrapper<List<FriendshipInfo>> {
        return handleFriendListFetch { apiService.getPendingReceivedRequests() }
    }

    override suspend fun getPendingSentRequests(): ResultWrapper<List<FriendshipInfo>> {
        // The items carry the raw status "pending", and every request in this list was sent by
        // the current user.
        val result = handleFriendListFetch { apiService.getPendingSentRequests() }
        // Only status is replaced; friendshipId, friend and actionUserId keep the server values,
        // and an Error result is returned as the same object.
        return if (result is ResultWrapper.Success) ResultWrapper.Success(result.data.map { it.copy(status = FriendshipStatus.PENDING_SENT) }) else result
    }

    // --- Estado de la Relación (Query Individual/Lote) ---

    override suspend fun getFriendshipStatus(userId: String): ResultWrapper<Pair<FriendshipStatus, String?>> {
        // The whole call, including reading errorBody(), runs on the IO dispatcher, so callers may
        // invoke this from the main thread.
        return withContext(Dispatchers.IO) {
            try {
                Log.d(TAG, "Getting friendship status with user: $userId")
                val response = apiService.getFriendshipStatus(userId)
                val responseBody = response.body()

                // A 2xx with a null body lands in the error branch: errorBody() is then null,
                // parseError returns "Unknown error occurred", and the result is Error with the
                // 2xx code, for example Error("Unknown error occurred", 200).
                if (response.isSuccessful && responseBody != null) {
                    val domainStatus = mapStatusStringToEnum(responseBody.status)
                    Log.d(TAG, "Status check success: ${responseBody.status}, ID: ${responseBody.friendshipId}")
                    // The second element is passed through as the server sent it and may be null,
                    // so callers needing an id for removeFriend or the request actions must check
                    // it.
                    ResultWrapper.Success(domainStatus to responseBody.friendshipId)
                } else {
                    // The "Failed status check" text is used only when parseError returns null,
                    // which happens when the error body is present but cannot be parsed as
                    // ResponseMessageDto.
                    val errorMsg = parseError(response.errorBody()?.string(), response.code()) ?: "Failed status check"
                    Log.w(TAG, "API Error (getFriendshipStatus): $errorMsg")
                    ResultWrapper.Error(errorMsg, response.code())
                }
            } catch (e: Exception) {
                handleGeneralException(e, "get friendship status")
            }
        }
    }

    override suspend fun getFriendshipStatusesForUserList(
        targetUserIds: List<String>
    ): ResultWrapper<Map<String, Pair<FriendshipStatus, String?>>> {
        return withContext(Dispatchers.IO) {
            // Evitar llamada si no hay IDs
            if (targetUserIds.isEmpty()) return@withContext ResultWrapper.Success(emptyMap())

            try {
                Log.d(TAG, "Getting batch friendship statuses for ${targetUserIds.size} users")
                // The ids are sent in a request body object rather than as path or query
                // parameters, so the list length is not bound by URL limits.
                val dto = TargetUserIdsDto(targetUserIds)
                val response = apiService.getFriendshipStatusesForUserList(dto)
                val responseBody = response.body()

                if (response.isSuccessful && responseBody != null) {
                    // Keys are the server's own user ids; any requested id the server leaves out
                    // has no entry, so callers should not assume one entry per requested id.
                    val domainStatusMap = responseBody.mapValues { (_, statusDto) ->
                        mapStatusStringToEnum(statusDto.status) to statusDto.friendshipId
                    }
                    Log.d(TAG, "Batch status check success, received ${domainStatusMap.size} statuses.")
                    ResultWrapper.Success(domainStatusMap)
                } else {
                    val errorMsg = parseError(response.errorBody()?.string(), response.code()) ?: "Failed batch status check"
                    Log.w(TAG, "API Error (getFriendshipStatusesForUserList): $errorMsg")
                    ResultWrapper.Error(errorMsg, response.code())
                }
            } catch (e: Exception) {
                handleGeneralException(e, "get batch friendship statuses")
            }
        }
    }

    // --- Helpers Internos ---

    // Helper genérico para acciones que solo esperan éxito o fallo
    private suspend fun handleSimpleAction(apiCall: suspend () -> Response<*>): ResultWrapper<Unit> = withContext(Dispatchers.IO) {
        try {
            val response = apiCall()
            // isSuccessful is Retrofit's 2xx check; redirects or 3xx codes that reach here fall
            // into the error branch.
            if (response.isSuccessful) ResultWrapper.Success(Unit)
            else {
                val errorMsg = parseError(response.errorBody()?.string(), response.code()) ?: "Action failed"
                Log.w(TAG, "API Action Error: $errorMsg")
                ResultWrapper.Error(errorMsg, response.code())
            }
        } catch (e: Exception) { handleGeneralException(e, "friend action") }
    }

    // Helper genérico para listas
    private suspend fun handleFriendListFetch(apiCall: suspend () -> Response<List<PopulatedFriendshipDto>>): ResultWrapper<List<FriendshipInfo>> = withContext(Dispatchers.IO) {
        try {
            val response = apiCall()
            val responseBody = response.body()
            if (response.isSuccessful && responseBody != null) {
                // Status strings in each item go through mapStatusStringToEnum, so a list item's
                // status is never null even if the server omits it.
                val domainList = responseBody.mapNotNull { mapPopulatedDtoToDomain(it) }
                Log.d(TAG, "Fetched ${domainList.size} friend/request items.")
                ResultWrapper.Success(domainList)
            } else {
                val errorMsg = parseError(response.errorBody()?.string(), response.code()) ?: "Failed list fetch"
                Log.w(TAG, "API List Fetch Error: $errorMsg")
                ResultWrapper.Error(errorMsg, response.code())
            }
        } catch (e: Exception) { handleGeneralException(e, "fetch friend list") }
    }

    // Mapeo de DTO Poblado a Modelo de Dominio
    private fun mapPopulatedDtoToDomain(dto: PopulatedFriendshipDto): FriendshipInfo {
        // User is built positionally: only id, username, name and avatar come from the DTO, in
        // slots 1, 2, 4 and 8, and the other six slots are null, so reordering User's constructor
        // parameters would silently misplace these values.
        return FriendshipInfo(
            friendshipId = dto.friendshipId,
            friend = User(
                dto.user.id,
                dto.user.username,
                null,
                dto.user.name,
                null, null, null,
                dto.user.avatar,
                null, null // Campos no retornados por DTO parcial
            ),
            status = mapStatusStringToEnum(dto.status),
            actionUserId = dto.actionUserId
        )
    }

    // Mapeo de String de estado a Enum de Dominio
    private fun mapStatusStringToEnum(statusString: String?): FriendshipStatus {
        // A bare "pending" is read as a request received by this user; getPendingSentRequests
        // relabels its items as sent. Null or any unlisted string maps to NONE rather than throwing.
        return when (statusString) {
            "self" -> FriendshipStatus.SELF
            "accepted" -> FriendshipStatus.FRIENDS
            "pending_received", "pending" -> FriendshipStatus.PENDING_RECEIVED
            "pending_sent" -> FriendshipStatus.PENDING_SENT
            "blocked" -> FriendshipStatus.BLOCKED
            else -> FriendshipStatus.NONE // fallback ante respuestas inesperadas
        }
    }

    // Manejador centralizado de excepciones
    private fun <T> handleGeneralException(e: Exception, context: String): ResultWrapper<T> {
        // Only the HttpException branch keeps an HTTP code; network failures such as a socket
        // timeout (an IOException) become Error("Network error: …", null).
        val errorMsg = when (e) {
            is IOException -> { Log.e(TAG, "Network error during $context: ${e.message}"); "Network error: ${e.message}" }
            is HttpException -> {
                // response() can be null, in which case errorBody is null and parseError supplies
                // "Unknown error occurred" rather than the "HTTP error" fallback.
                val errorBody = e.response()?.errorBody()?.string()
                val apiErrorMsg = parseError(errorBody, e.code()) ?: "HTTP error"
                Log.e(TAG, "HTTP error during $context: $apiErrorMsg")
                return ResultWrapper.Error(apiErrorMsg, e.code()) // Return explícito
            }
            else -> { Log.e(TAG, "Unexpected error during $context: ${e.message}"); "Unexpected error: ${e.message}" }
        }
        // A null code is how callers can tell a thrown non-HTTP failure from a server-side error
        // response.
        return ResultWrapper.Error(errorMsg, null)
    }

    // Parseador de errores de la API
    private fun parseError(errorBody: String?, code: Int): String? {
        // The code argument is not used; the message comes only from the body's message field.
        return try {
            // A null body yields a fixed text rather than null, so each caller's own fallback
            // message appears only when this parse throws and the catch below returns null.
            if (errorBody != null) gson.fromJson(errorBody, ResponseMessageDto::class.java).message
            else "Unknown error occurred"
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing error response: ${e.message}")
            null // Devolver null y que el llamador use un fallback genérico
        }
    }
}
