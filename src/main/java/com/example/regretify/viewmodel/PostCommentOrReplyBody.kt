package com.example.regretify.viewmodel

import android.util.Log
import com.example.regretify.repository.CommentRepository
import com.example.regretify.utils.ResultWrapper
import kotlinx.coroutines.flow.update

/**
 * Posts a new comment or a reply to the API.
 * [parentId] is non-null when replying to an existing comment.
 */
private suspend fun RegretDetailViewModel.postCommentOrReplyBody(parentId: String?, text: String) {
    // Replies and top-level comments have separate busy and error fields, so this call never
    // resets the other kind's.
    if (parentId != null) _uiState.update { it.copy(isAddingReply = true, replyError = null) }
    else _uiState.update { it.copy(isAddingComment = true, addCommentError = null) }

    when (val result = commentRepository.createComment(regretId, text, parentId)) {
        is ResultWrapper.Success -> {
            if (parentId != null) _uiState.update { it.copy(isAddingReply = false, replyText = "") }
            else _uiState.update { it.copy(isAddingComment = false, newCommentText = "") }
            // Success only clears the busy flag and the input; the new comment is not added to
            // state here.
            Log.d(TAG, "Comment/Reply posted via API (waiting for socket)")
        }
        is ResultWrapper.Error -> {
            // The input text is left as it was on error, so the same text can be sent again.
            if (parentId != null) _uiState.update { it.copy(isAddingReply = false, replyError = result.message) }
            else _uiState.update { it.copy(isAddingComment = false, addCommentError = result.message) }
            Log.e(TAG, "Error posting comment/reply: ${result.message}")
        }
        is ResultWrapper.Loading -> { /* loading state already set above */ }
    }
}
