/*
 * Tests AuthRepository against StubServer through TestApp. Casting each result to Success or Error
 * makes the test fail with a ClassCastException when the other variant comes back. The three tests
 * cover email registration with login, logout and token checks, Google sign-in from a built ID
 * token, and how server errors and a rejected token are reported.
 */
package com.example.regretify.repository

import com.example.regretify.testing.StubServer
import com.example.regretify.testing.TestApp
import com.example.regretify.utils.ResultWrapper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class AuthRepositoryTest {
    private val auth get() = TestApp.app.authRepository

    @Test
    fun registerLoginProfileAndLogout() = runBlocking {
        // nanoTime makes the name, and so the email, unique on every run.
        val name = "auth_${System.nanoTime()}"
        val registered = (auth.register(name, "$name@test.example", "secret123") as ResultWrapper.Success).data
        assertEquals(name, registered.username)
        auth.logout()
        assertFalse(auth.checkLoggedInStatus())

        val user = (auth.login("$name@test.example", "secret123") as ResultWrapper.Success).data
        assertEquals(registered.id, user.id)
        assertTrue(auth.checkLoggedInStatus())
        // The repository's current token must be the one the token repository stored at login.
        assertEquals(TestApp.app.tokenRepository.getToken(), auth.getCurrentToken())
        assertEquals(name, (auth.getCurrentUserProfile() as ResultWrapper.Success).data.username)

        auth.logout()
        assertNull(auth.getCurrentToken())
    }

    @Test
    fun googleSignInCreatesAnIncompleteProfile() = runBlocking {
        val sub = "g${System.nanoTime()}"
        val claims = """{"sub":"$sub","email":"$sub@gmail.example","name":"G User"}"""
        // The ID token is the prefix followed by the claims JSON in URL-safe Base64 without
        // padding. Its name claim is what the assertion below expects.
        val idToken = "stub-google." + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.toByteArray())
        val (user, isProfileComplete) = (auth.googleSignIn(idToken) as ResultWrapper.Success).data
        assertEquals("G User", user.name)
        assertFalse(isProfileComplete)
        assertTrue(auth.checkLoggedInStatus())
    }

    @Test
    fun serverMessagesReachTheErrorAndA401ClearsTheToken() = runBlocking {
        val account = StubServer.signUp("auth")
        assertEquals("Invalid email or password", (auth.login(account.email, "wrong-pass") as ResultWrapper.Error).message)

        // Storing a token the server rejects makes the profile call return 401, after which the
        // user no longer counts as logged in.
        TestApp.app.tokenRepository.saveToken("not-a-valid-token")
        assertEquals(401, (auth.getCurrentUserProfile() as ResultWrapper.Error).code)
        assertFalse(auth.checkLoggedInStatus())
    }
}
