package com.example.regretify.network

import com.example.regretify.models.domain.Regret

// Function to emit an updated regret, handling potential null input
suspend fun emitUpdatedRegret(regret: Regret?) {
    // A null regret is skipped silently, unlike emitNewReaction, which throws.
    regret?.let { SocketIoManager._updatedRegretFlow.emit(it) }
}
