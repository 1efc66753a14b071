package com.example.regretify.repository

import com.example.regretify.models.domain.Regret
import com.example.regretify.utils.ResultWrapper

/**
 * Interface defining the contract for accessing and managing regret data.
 * Includes functions for fetching feeds and CRUD operations on individual regrets.
 */
interface RegretRepository {


    /**
     * Success carries only Unit, so callers get no regret back and must update their own state
     * themselves.
     */
    suspend fun deleteRegret(regretId: String): ResultWrapper<Unit>
    /**
     * Returns the edited Regret on success, so callers can replace their copy without fetching it
     * again.
     */
    suspend fun editRegret(
        regretId: String,
        text: String,
        category: String?,
        year: Int?
    ): ResultWrapper<Regret>

    /**
     * Fetches all details for a specific regret post from the API, parsing into a domain object.
     *
     * @param regretId The unique identifier of the regret to fetch.
     * @return ResultWrapper containing the full Regret object on success, or an error.
     */
    suspend fun getRegretDetails(regretId: String): ResultWrapper<Regret>

    /**
     * Creates a new regret post on the backend API.
     */
    suspend fun createRegret(
        text: String,
        category: String?,
        year: Int?
    ): ResultWrapper<Regret>

    /**
     * Fetches a paginated list of regrets from the API, converting them to domain objects and
     * indicating if more pages are available.
     *
     * @param page The page number to fetch.
     * @param limit The maximum number of regrets per page.
     * @return ResultWrapper containing a Pair: ([List<Regret>], hasMorePages) on success, or an error.
     */
    suspend fun getRegrets( page:Int,limit:Int): ResultWrapper<Pair<List<Regret>, Boolean>>

}
