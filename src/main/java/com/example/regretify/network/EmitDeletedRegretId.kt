package com.example.regretify.network

// Function to emit a deleted regret ID
suspend fun emitDeletedRegretId(deletedId: String) {
    // The id is forwarded exactly as given, with no format check.
    SocketIoManager._deletedRegretIdFlow.emit(deletedId)
}
