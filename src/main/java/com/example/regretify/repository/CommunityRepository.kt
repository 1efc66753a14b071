/*
 * Declares the suspend operations for searching, reading, listing members of and creating
 * communities, each returning its data wrapped in a ResultWrapper.
 */
package com.example.regretify.repository

import com.example.regretify.models.domain.Community
import com.example.regretify.models.dto.MemberDto
import com.example.regretify.utils.ResultWrapper

interface CommunityRepository {
    suspend fun searchCommunities(query: String): ResultWrapper<List<Community>>
    suspend fun getCommunityDetails(communityId: String): ResultWrapper<Community>
    suspend fun getCommunityMembers(communityId: String): ResultWrapper<List<MemberDto>>
    suspend fun getMyCommunities(): ResultWrapper<List<Community>>
    /**
     * joinType is a plain String; this interface places no limits on its values.
     */
    suspend fun createCommunity(name: String, description: String, joinType: String): ResultWrapper<Community>

}
