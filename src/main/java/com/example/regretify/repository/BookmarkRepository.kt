/*
 * Declares the suspending bookmark operations: fetching bookmark ids, fetching bookmarked regrets,
 * and toggling one regret's bookmark, each wrapped in ResultWrapper.
 */
package com.example.regretify.repository

import com.example.regretify.models.domain.Regret
import com.example.regretify.utils.ResultWrapper

interface BookmarkRepository {
    suspend fun getMyBookmarkIds(): ResultWrapper<List<String>>
    suspend fun getMyBookmarks(): ResultWrapper<List<Regret>>
    suspend fun toggleBookmark(regretId: String): ResultWrapper<Boolean>
}
