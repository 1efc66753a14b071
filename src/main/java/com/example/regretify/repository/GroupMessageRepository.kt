/*
 * Declares paged loading of one community's group messages.
 */
package com.example.regretify.repository

import com.example.regretify.models.domain.GroupMessage
import com.example.regretify.utils.ResultWrapper

// --- Interface for Messages Repository ---
interface GroupMessageRepository {
    /**
     * The Boolean in the result tells whether more pages follow.
     */
    suspend fun getGroupMessages(
        communityId: String,
        page: Int,
        limit: Int
    ): ResultWrapper<Pair<List<GroupMessage>, Boolean>>
}
