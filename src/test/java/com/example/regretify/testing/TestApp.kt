package com.example.regretify.testing

import androidx.test.core.app.ApplicationProvider
import com.example.regretify.RegretifyApplication
import com.example.regretify.network.SocketIoManager
import kotlinx.coroutines.runBlocking

/** The app under test, and the state a signed-in user starts from. */
object TestApp {
    val app: RegretifyApplication get() = ApplicationProvider.getApplicationContext()

    /** Stores the account's token and marks onboarding done, as after a past login. */
    fun signIn(account: StubServer.Account) {
        useThisAppForSocket()
        app.tokenRepository.saveToken(account.token)
        runBlocking { app.userPreferences.setOnboardingCompleted(true) }
    }

    /**
     * SocketIoManager is an object: it outlives each test's Application and keeps the repositories of
     * the first app it was given. Points it at this test's app, with no socket left from an earlier test.
     */
    fun useThisAppForSocket() {
        SocketIoManager.disconnect()
        SocketIoManager::class.java.getDeclaredField("tokenRepositoryInstance").apply { isAccessible = true }.set(null, null)
        SocketIoManager.initialize(app.tokenRepository, app.authRepository)
    }
}
