/*
 * Creates, fetches and searches communities through the network API, running each call on the IO
 * dispatcher and returning a ResultWrapper instead of throwing. Every public method takes the same
 * path: log, call apiService, and, if the response is successful with a non-null body, map it or
 * pass it through. Otherwise the response goes to RepositoryUtils.handleApiError with an operation
 * label and gson, and any thrown exception goes to handleGeneralException. Community results pass
 * through the private mapper, which converts the DTO into the domain Community and turns its join
 * type string into an enum.
 */
package com.example.regretify.repository

import android.util.Log

import com.example.regretify.models.domain.Community
import com.example.regretify.models.domain.CommunityJoinType
import com.example.regretify.models.dto.CommunityCreateDto
import com.example.regretify.models.dto.CommunityDto
import com.example.regretify.models.dto.MemberDto
import com.example.regretify.network.ApiService
import com.example.regretify.utils.RepositoryUtils
import com.example.regretify.utils.ResultWrapper
import com.google.gson.Gson

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Implementation of the CommunityRepository interface using Retrofit.
 */
class CommunityRepositoryImpl(
    private val apiService: ApiService,
    private val gson: Gson
) : CommunityRepository {

    /**
     * Shared log tag for the debug lines written at the start of each request.
     */
    private val TAG = "CommunityRepoImpl"

    override suspend fun createCommunity(
        name: String,
        description: String,
        joinType: String
    ): ResultWrapper<Community> = withContext(Dispatchers.IO) {
        // Wrapping the request means exceptions from building or sending it come back as a
        // ResultWrapper from handleGeneralException instead of propagating to the caller.
        try {
            val request = CommunityCreateDto(name, description, joinType)
            Log.d(TAG, "Creating community: $name")
            val response = apiService.createCommunity(request)
            // Both checks are needed because a successful status can still carry a null body, and
            // that case falls through to handleApiError rather than reaching the double-bang.
            if (response.isSuccessful && response.body() != null) {
                // The mapper's return type is nullable, so a null from it is turned into an Error
                // with a fixed message instead of a Success.
                mapCommunityDtoToDomain(response.body()!!)?.let {
                    ResultWrapper.Success(it)
                } ?: ResultWrapper.Error("Failed to map created community response.")
            } else {
                RepositoryUtils.handleApiError(response, "create community", gson) // Pass gson
            }
        } catch (e: Exception) {
            RepositoryUtils.handleGeneralException(e, "create community")
        }
    }

    /**
     * Follows the same flow as createCommunity, with a GET by id in place of the create request.
     */
    override suspend fun getCommunityDetails(communityId: String): ResultWrapper<Community> = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Fetching details for community: $communityId")
            val response = apiService.getCommunityDetails(communityId = communityId)
            if (response.isSuccessful && response.body() != null) {
                mapCommunityDtoToDomain(response.body()!!)?.let {
                    ResultWrapper.Success(it)
                } ?: ResultWrapper.Error("Failed to map community details response.")
            } else {
                RepositoryUtils.handleApiError(response, "get community details", gson) // Pass gson
            }
        } catch (e: Exception) {
            RepositoryUtils.handleGeneralException(e, "get community details")
        }
    }

    override suspend fun searchCommunities(query: String): ResultWrapper<List<Community>> = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Searching communities for: $query")
            val response = apiService.searchCommunities(query)
            if (response.isSuccessful && response.body() != null) {
                // mapNotNull drops any entry the mapper returns null for, so the rest of the list
                // still succeeds, and an empty body list becomes Success with an empty list.
                ResultWrapper.Success(response.body()!!.mapNotNull { mapCommunityDtoToDomain(it) })
            } else {
                RepositoryUtils.handleApiError(response, "search communities", gson) // Pass gson
            }
        } catch (e: Exception) {
            RepositoryUtils.handleGeneralException(e, "search communities")
        }
    }

    override suspend fun getMyCommunities(): ResultWrapper<List<Community>> = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Fetching my communities")
            val response = apiService.getMyCommunities()
            if (response.isSuccessful && response.body() != null) {
                // Uses the same list mapping as the search, applied to the current user's
                // communities.
                ResultWrapper.Success(response.body()!!.mapNotNull { mapCommunityDtoToDomain(it) })
            } else {
                RepositoryUtils.handleApiError(response, "get my communities", gson) // Pass gson
            }
        } catch (e: Exception) {
            RepositoryUtils.handleGeneralException(e, "get my communities")
        }
    }

    override suspend fun getCommunityMembers(communityId: String): ResultWrapper<List<MemberDto>> = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Fetching members for community: $communityId")
            val response = apiService.getCommunityMembers(communityId = communityId)
            if (response.isSuccessful && response.body() != null) {
                // Members are returned as the raw MemberDto list, with no domain mapping.
                ResultWrapper.Success(response.body()!!)
            } else {
                RepositoryUtils.handleApiError(response, "get community members", gson) // Pass gson
            }
        } catch (e: Exception) {
            RepositoryUtils.handleGeneralException(e, "get community members")
        }
    }

    /**
     * Copies the DTO fields across and flattens the nested creator into creatorUsername,
     * creatorAvatar and creatorId.
     */
    private fun mapCommunityDtoToDomain(dto: CommunityDto): Community? {
        return Community(
            id = dto.id,
            name = dto.name,
            description = dto.description,
            creatorUsername = dto.creator.username,
            creatorAvatar = dto.creator.avatar,
            creatorId = dto.creator.id, // Map creator ID
            joinType = when (dto.joinType) {
                "open" -> CommunityJoinType.OPEN
                "request" -> CommunityJoinType.REQUEST
                else -> CommunityJoinType.UNKNOWN // Default to UNKNOWN
            },
            icon = dto.icon,
            banner = dto.banner,
            memberCount = dto.memberCount,
            createdAt = dto.createdAt
        )
    }
}
