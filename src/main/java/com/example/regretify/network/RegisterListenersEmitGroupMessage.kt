package com.example.regretify.network

import com.example.regretify.models.dto.GroupMessageDto

suspend fun registerListenersEmitGroupMessage(messageDto: GroupMessageDto?) {
    val currentUserId = SocketIoManager.getCurrentUserIdForMapping()
    // A null DTO throws here; a null mapping result is dropped without emitting.
    val message = SocketIoManager.mapGroupMessageDtoToDomain(messageDto!!, currentUserId)
    if (message != null) {
        SocketIoManager._newGroupMessageFlow.emit(message)
    }
}
