package com.example.regretify.network

import com.example.regretify.models.domain.ReactionUpdate

// Function to emit a new reaction update; a null update is rejected
suspend fun emitNewReaction(update: ReactionUpdate?) {
    // A null update throws NullPointerException here and nothing is emitted.
    SocketIoManager._newReactionFlow.emit(update!!)
}
