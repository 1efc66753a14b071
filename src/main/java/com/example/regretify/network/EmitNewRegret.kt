package com.example.regretify.network

import com.example.regretify.models.domain.Regret

// Function to emit a new regret, handling potential null input
suspend fun emitNewRegret(regret: Regret?) {
    // A null regret is silently dropped with no emission and no error.
    regret?.let { SocketIoManager._newRegretFlow.emit(it) }
}
