/*
 * Each method moves to the IO dispatcher, logs its call, calls the matching ApiService endpoint
 * and turns the response into a ResultWrapper. A failed response goes to
 * RepositoryUtils.handleApiError with an action label and the injected Gson, and a thrown
 * exception goes to handleGeneralException with the same label. The methods share no mutable
 * state, so they may be called in any order.
 */
package com.example.regretify.repository

import android.util.Log
import com.example.regretify.models.dto.MembershipResponseDto
import com.example.regretify.models.dto.PendingRequestDto
import com.example.regretify.network.ApiService
import com.example.regretify.utils.RepositoryUtils
import com.example.regretify.utils.ResultWrapper
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Implementation of [MembershipRepository] that wraps [ApiService] calls.
 */
class MembershipRepositoryImpl(
    private val apiService: ApiService,
    private val gson: Gson,
) : MembershipRepository {

    private val TAG = "MembershipRepoImpl"

    /**
     * The call runs on Dispatchers.IO whatever the caller's context is, and the try block's last
     * expression becomes the coroutine's result.
     */
    override suspend fun joinCommunity(communityId: String): ResultWrapper<MembershipResponseDto> = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Joining/Requesting community: $communityId")
            val response = apiService.joinCommunity(communityId)

            // A 2xx response with a null body fails this check and goes to the error path, so
            // Success never wraps a null DTO.
            if (response.isSuccessful && response.body() != null) {
                ResultWrapper.Success(response.body()!!)
            } else {
                // The label names the operation in the error result and differs per method.
                RepositoryUtils.handleApiError(response, "join community", gson)
            }
        } catch (e: Exception) {
            // Any exception from the call, such as a network failure, becomes a result here rather
            // than escaping to the caller.
            RepositoryUtils.handleGeneralException(e, "join community")
        }
    }

    override suspend fun leaveCommunity(communityId: String): ResultWrapper<Unit> = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Leaving community: $communityId")
            val response = apiService.leaveCommunity(communityId)

            // Only the status is checked and the body is ignored, so any successful response, even
            // an empty one, yields Success(Unit).
            if (response.isSuccessful) {
                ResultWrapper.Success(Unit)
            } else {
                RepositoryUtils.handleApiError(response, "leave community", gson)
            }
        } catch (e: Exception) {
            RepositoryUtils.handleGeneralException(e, "leave community")
        }
    }

    override suspend fun getPendingRequests(communityId: String): ResultWrapper<List<PendingRequestDto>> = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Getting pending requests for community: $communityId")
            val response = apiService.getPendingRequests(communityId)

            // As with joining, a successful response without a body takes the error path instead
            // of returning an empty list.
            if (response.isSuccessful && response.body() != null) {
                ResultWrapper.Success(response.body()!!)
            } else {
                RepositoryUtils.handleApiError(response, "get pending requests", gson)
            }
        } catch (e: Exception) {
            RepositoryUtils.handleGeneralException(e, "get pending requests")
        }
    }

    override suspend fun approveJoinRequest(communityId: String, membershipId: String): ResultWrapper<Unit> = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Approving request $membershipId for community $communityId")
            val response = apiService.approveJoinRequest(communityId, membershipId)

            // Same status-only check as leaving: the server's reply body is not read.
            if (response.isSuccessful) {
                ResultWrapper.Success(Unit)
            } else {
                RepositoryUtils.handleApiError(response, "approve request", gson)
            }
        } catch (e: Exception) {
            RepositoryUtils.handleGeneralException(e, "approve request")
        }
    }

    override suspend fun rejectJoinRequest(communityId: String, membershipId: String): ResultWrapper<Unit> = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Rejecting request $membershipId for community $communityId")
            val response = apiService.rejectJoinRequest(communityId, membershipId)

            // Mirrors approval, with its own endpoint and label.
            if (response.isSuccessful) {
                ResultWrapper.Success(Unit)
            } else {
                RepositoryUtils.handleApiError(response, "reject request", gson)
            }
        } catch (e: Exception) {
            RepositoryUtils.handleGeneralException(e, "reject request")
        }
    }
}
