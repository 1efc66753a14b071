package com.example.regretify.network

/**
 * Emits false; identical in effect to connectEmitFalse and connectEmitFalse4.
 */
suspend fun connectEmitFalse3() {
    SocketIoManager._connectionStatusFlow.emit(false)
}
