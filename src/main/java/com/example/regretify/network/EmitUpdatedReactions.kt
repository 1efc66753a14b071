package com.example.regretify.network

import com.example.regretify.models.dto.ReactionSocketPayload

// Function to emit updated reactions payload
suspend fun emitUpdatedReactions(payload: ReactionSocketPayload) {
    // Unlike the other emitters, this forwards a dto-package type without mapping it.
    SocketIoManager._updatedReactionsFlow.emit(payload)
}
