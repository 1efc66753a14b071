package com.example.regretify.network

/**
 * Publishes a connected state (true) to the shared connection status flow.
 */
suspend fun connectEmitTrue() {
    SocketIoManager._connectionStatusFlow.emit(true)
}
