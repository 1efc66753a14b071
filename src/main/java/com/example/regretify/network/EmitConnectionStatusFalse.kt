package com.example.regretify.network

// Function to set _connectionStatusFlow to false
suspend fun emitConnectionStatusFalse() {
    // Always sends false and never true; emit suspends, so call this from a coroutine.
    SocketIoManager._connectionStatusFlow.emit(false)
}
