package com.example.regretify.viewmodel

import com.example.regretify.models.domain.Comment
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each collect wraps the collector in a fresh filter; nothing is shared between collectors.
 */
class RegretCommentFlow(
    private val upstream: Flow<Comment>,
    private val viewModel: RegretDetailViewModel
) : Flow<Comment> {
    override suspend fun collect(collector: FlowCollector<Comment>) {
        upstream.collect(RegretCommentFilter(collector, viewModel))
    }
}
