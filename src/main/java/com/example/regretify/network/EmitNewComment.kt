package com.example.regretify.network

import com.example.regretify.models.domain.Comment

// Function to emit a new comment
suspend fun emitNewComment(comment: Comment) {
    // The parameter is non-null, so null comments are rejected at compile time.
    SocketIoManager._newCommentFlow.emit(comment)
}
