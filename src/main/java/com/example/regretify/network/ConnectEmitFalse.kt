package com.example.regretify.network

/**
 * Publishes a disconnected state (false) to the shared connection status flow.
 */
suspend fun connectEmitFalse() {
    SocketIoManager._connectionStatusFlow.emit(false)
}
