/*
 * Declares suspend operations for sending and answering friend requests, listing friends and
 * pending requests, and reading friendship status, each returning its result or failure inside a
 * ResultWrapper.
 */
package com.example.regretify.repository

import com.example.regretify.models.domain.FriendshipInfo
import com.example.regretify.models.domain.FriendshipStatus
import com.example.regretify.utils.ResultWrapper

/**
 * Repository interface for managing friendships and friend requests.
 */
interface FriendRepository {
    suspend fun sendFriendRequest(userId: String): ResultWrapper<Unit>
    /**
     * Accept and reject or cancel take a request id, while removeFriend takes a friendship id.
     */
    suspend fun acceptFriendRequest(requestId: String): ResultWrapper<Unit>
    suspend fun rejectOrCancelRequest(requestId: String): ResultWrapper<Unit>
    suspend fun removeFriend(friendshipId: String): ResultWrapper<Unit>
    suspend fun getMyFriends(): ResultWrapper<List<FriendshipInfo>>
    suspend fun getPendingReceivedRequests(): ResultWrapper<List<FriendshipInfo>>
    suspend fun getPendingSentRequests(): ResultWrapper<List<FriendshipInfo>>
    /**
     * The status comes paired with a nullable string, so callers must handle it being absent.
     */
    suspend fun getFriendshipStatus(userId: String): ResultWrapper<Pair<FriendshipStatus, String?>>
    suspend fun getFriendshipStatusesForUserList(targetUserIds: List<String>): ResultWrapper<Map<String, Pair<FriendshipStatus, String?>>>
}
