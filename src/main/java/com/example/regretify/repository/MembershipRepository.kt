/*
 * Declares suspend operations for joining and leaving communities and for listing, approving and
 * rejecting pending join requests, each wrapped in a ResultWrapper.
 */
package com.example.regretify.repository

import com.example.regretify.models.dto.MembershipResponseDto
import com.example.regretify.models.dto.PendingRequestDto
import com.example.regretify.utils.ResultWrapper

/**
 * Repository interface for managing community memberships (join, leave, approvals).
 */
interface MembershipRepository {
    suspend fun joinCommunity(communityId: String): ResultWrapper<MembershipResponseDto>
    suspend fun leaveCommunity(communityId: String): ResultWrapper<Unit>
    suspend fun getPendingRequests(communityId: String): ResultWrapper<List<PendingRequestDto>>
    /**
     * Approve and reject identify a request by both the community id and the membership id.
     */
    suspend fun approveJoinRequest(communityId: String, membershipId: String): ResultWrapper<Unit>
    suspend fun rejectJoinRequest(communityId: String, membershipId: String): ResultWrapper<Unit>
}
