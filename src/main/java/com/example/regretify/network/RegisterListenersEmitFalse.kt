package com.example.regretify.network

/**
 * Emits false on the same status flow the connect functions write.
 */
suspend fun registerListenersEmitFalse() {
    SocketIoManager._connectionStatusFlow.emit(false)
}
