package com.example.regretify.network

import android.util.Log
import com.example.regretify.models.domain.Notification

suspend fun registerListenersEmitNotification(notificationDomain: Notification) {
    // The log line runs only after emit returns, never before.
    SocketIoManager._newNotificationFlow.emit(notificationDomain)
    Log.d("SocketIoManager", "Emitted domain Notification: " + notificationDomain.id)
}
