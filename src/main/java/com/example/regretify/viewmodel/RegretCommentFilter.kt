package com.example.regretify.viewmodel

import com.example.regretify.models.domain.Comment
import kotlinx.coroutines.flow.FlowCollector

class RegretCommentFilter(
    private val collector: FlowCollector<Comment>,
    private val viewModel: RegretDetailViewModel
) : FlowCollector<Comment> {
    // Passes on only comments belonging to the view model's regret
    override suspend fun emit(value: Comment) {
        // viewModel.regretId is read per comment, not captured once; comments for other regrets
        // are dropped.
        if (value.regretId == viewModel.regretId) {
            collector.emit(value)
        }
    }
}
