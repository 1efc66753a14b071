package com.example.regretify.viewmodel

import com.example.regretify.models.domain.Comment
import kotlinx.coroutines.flow.FlowCollector

class CommentsMapCollector(
    private val collector: FlowCollector<List<Comment>>
) : FlowCollector<RegretDetailState> {
    override suspend fun emit(value: RegretDetailState) {
        // Forwards every state emission, so an unchanged comment list is re-emitted too.
        collector.emit(value.comments)
    }
}
