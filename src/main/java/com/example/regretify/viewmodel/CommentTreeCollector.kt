package com.example.regretify.viewmodel

import android.util.Log
import com.example.regretify.models.domain.Comment
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class CommentTreeCollector(
    private val viewModel: RegretDetailViewModel
) : FlowCollector<List<Comment>> {
    override suspend fun emit(value: List<Comment>) {
        Log.d(viewModel.TAG, "Structuring ${value.size} comments...")
        // Rebuilds the whole tree from the full list on every emission; nothing is merged
        // incrementally.
        viewModel._uiState.update { it.copy(commentTree = viewModel.buildCommentTree(value)) }
    }
}
