package com.example.regretify.network

/**
 * Emits false; identical in effect to connectEmitFalse and connectEmitFalse3.
 */
suspend fun connectEmitFalse4() {
    SocketIoManager._connectionStatusFlow.emit(false)
}
