package com.example.regretify.network

/**
 * Forwards the list unchanged; an empty list is still emitted.
 */
suspend fun registerListenersEmitOnlineUsers(onlineUserIds: List<String>) {
    SocketIoManager._onlineUsersFlow.emit(onlineUserIds)
}
