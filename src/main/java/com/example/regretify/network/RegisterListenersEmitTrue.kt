package com.example.regretify.network

/**
 * Emits true on the same status flow the connect functions write.
 */
suspend fun registerListenersEmitTrue() {
    SocketIoManager._connectionStatusFlow.emit(true)
}
