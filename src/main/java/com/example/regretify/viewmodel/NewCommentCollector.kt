package com.example.regretify.viewmodel

import android.util.Log
import com.example.regretify.models.domain.Comment
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class NewCommentCollector(
    private val viewModel: RegretDetailViewModel
) : FlowCollector<Comment> {
    override suspend fun emit(value: Comment) {
        Log.d(viewModel.TAG, "Socket: Received comment ${value.id} (parent: ${value.parentId ?: "null"})")

        // Append only if a comment with this id is not already present
        viewModel._uiState.update { state ->
            val newList = if (state.comments.none { it.id == value.id })
                // Duplicates are matched by id only; a repeated id keeps the existing entry, not
                // the new one.
                state.comments + value else state.comments
            state.copy(comments = newList)
        }

        // Top-level comments raise the regret's comment count
        if (value.parentId == null) {
            // While the regret is still null the increment is skipped, not deferred.
            viewModel._uiState.value.regret?.let { currentRegret ->
                viewModel._uiState.update { state ->
                    state.copy(regret = currentRegret.copy(commentsCount = currentRegret.commentsCount + 1))
                }
            }
        }
    }
}
