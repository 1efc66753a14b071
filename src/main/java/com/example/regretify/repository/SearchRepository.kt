/*
 * Declares three suspending searches over regrets, users and communities; each takes a query
 * string and returns its matching list or an error in a ResultWrapper.
 */
package com.example.regretify.repository

import com.example.regretify.models.domain.Community
import com.example.regretify.models.domain.Regret
import com.example.regretify.models.domain.User
import com.example.regretify.utils.ResultWrapper

interface SearchRepository {
    suspend fun searchRegrets(query: String): ResultWrapper<List<Regret>>
    suspend fun searchUsers(query: String): ResultWrapper<List<User>>
    suspend fun searchCommunities(query: String): ResultWrapper<List<Community>>
}
