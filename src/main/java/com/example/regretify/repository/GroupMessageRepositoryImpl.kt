/*
 * Loads one page of a community's group messages from ApiService on the IO dispatcher and maps
 * each DTO to a GroupMessage. Each message is flagged as sent by the current user when its sender
 * matches the profile id from AuthRepository. Success yields the list plus a flag for whether more
 * pages follow, and HTTP errors and thrown exceptions become failures through RepositoryUtils.
 */
package com.example.regretify.repository

import android.util.Log
import com.example.regretify.models.domain.GroupMessage
import com.example.regretify.models.dto.GroupMessageDto
import com.example.regretify.network.ApiService
import com.example.regretify.utils.RepositoryUtils
import com.example.regretify.utils.ResultWrapper
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GroupMessageRepositoryImpl(
    private val apiService: ApiService,
    private val gson: Gson,
    private val authRepository: AuthRepository // For checking 'isSentByCurrentUser'
) : GroupMessageRepository {
    private val TAG = "GroupMessageRepoImpl"

    override suspend fun getGroupMessages(
        communityId: String,
        page: Int,
        limit: Int
    ): ResultWrapper<Pair<List<GroupMessage>, Boolean>> = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Fetching group messages for $communityId, page $page")
            val response = apiService.getGroupMessages(communityId, page, limit)
            // A successful status with a null body goes to the error branch, as does any
            // unsuccessful response.
            if (response.isSuccessful && response.body() != null) {
                val body = response.body()!!
                // Null if the profile lookup fails. Every message then gets isSentByCurrentUser false,
                // because senderId is never null here.
                val currentUserId = getCurrentUserId() // Fetch current user ID
                val domainMessages = body.messages.mapNotNull { mapGroupMessageDtoToDomain(it, currentUserId) }
                // For example, currentPage 2 of totalPages 3 gives true, and page 3 of 3 gives
                // false.
                val hasMorePages = body.currentPage < body.totalPages
                ResultWrapper.Success(Pair(domainMessages, hasMorePages))
            } else {
                RepositoryUtils.handleApiError(response, "fetch group messages", gson)
            }
        } catch (e: Exception) {
            // Exceptions from the call or the mapping become a failure result instead of
            // propagating.
            RepositoryUtils.handleGeneralException(e, "fetch group messages")
        }
    }

    /** Helper to get current user ID */
    private suspend fun getCurrentUserId(): String? {
        // Any non-Success profile result, or a missing id, yields null.
        return (authRepository.getCurrentUserProfile() as? ResultWrapper.Success)?.data?.id
    }

    /** Helper to map DTO to Domain */
    private fun mapGroupMessageDtoToDomain(dto: GroupMessageDto, currentUserId: String?): GroupMessage? {
        val senderId = dto.senderId?.id
        // Returning null lets mapNotNull drop this message instead of failing the whole page.
        if (senderId == null) { Log.e(TAG, "GroupMessage DTO missing sender ID"); return null }
        return GroupMessage(
            pseudoId = dto.id, // The server id, the same key as on the socket path
            communityId = dto.communityId,
            senderId = senderId, senderUsername = dto.senderId.username ?: "Unknown",
            senderAvatar = dto.senderId.avatar, text = dto.text, timestamp = dto.createdAt,
            isSentByCurrentUser = (senderId == currentUserId)
        )
    }
}
