package com.example.regretify.testing

import androidx.test.core.app.ApplicationProvider
import com.example.regretify.RegretifyApplication
import kotlinx.coroutines.runBlocking

/** The app under test, and the state a signed-in user starts from. */
object TestApp {
    val app: RegretifyApplication get() = ApplicationProvider.getApplicationContext()

    /** Stores the account's token and marks onboarding done, as after a past login. */
    fun signIn(account: StubServer.Account) {
        app.tokenRepository.saveToken(account.token)
        runBlocking { app.userPreferences.setOnboardingCompleted(true) }
    }
}
