package com.example.regretify.viewmodel

import com.example.regretify.models.domain.Comment
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each state to its comments; one emission per upstream state, no deduplication.
 */
class CommentsFlow(
    private val upstream: Flow<RegretDetailState>
) : Flow<List<Comment>> {
    override suspend fun collect(collector: FlowCollector<List<Comment>>) {
        upstream.collect(CommentsMapCollector(collector))
    }
}
