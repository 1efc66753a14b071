package com.example.regretify.network

import android.util.Log
import com.example.regretify.models.dto.MessageDto

suspend fun registerListenersEmitMessageDto(messageDto: MessageDto?) {
    // A null DTO throws NullPointerException here, before anything is emitted or logged.
    SocketIoManager._newMessageDtoFlow.emit(messageDto!!)
    Log.d("SocketIoManager", "Emitted MessageDto: " + messageDto.id)
}
