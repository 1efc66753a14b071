/*
 * UI tests that launch MainActivity under Robolectric against StubServer, through the TestApp
 * application, and drive the start-up flows as a user would. The helpers wait up to 15 seconds for
 * text or a toast, and type by setting a field's text through its semantics action. Onboarding
 * completion is stored before launch for every test except the onboarding one. Reaching the
 * signed-in shell is detected by the "Notifications" text appearing.
 */
package com.example.regretify

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ActivityScenario
import com.example.regretify.testing.StubServer
import com.example.regretify.testing.TestApp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Starting the app: onboarding, log in, sign up, Google sign-in, a stored session, log out. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * The empty rule launches nothing itself. Each test starts MainActivity with ActivityScenario,
     * and the rule then finds that activity's composition.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun freshSocket() = TestApp.useThisAppForSocket()

    /**
     * waitUntil throws a timeout exception when the text has not appeared within 15 seconds,
     * failing the test.
     */
    private fun ComposeTestRule.waitForText(text: String) =
        waitUntil(15_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * SetText replaces the field's whole content instead of appending keystrokes. For example, the
     * correct password typed after "wrong-password" leaves only the correct one in the field.
     */
    private fun SemanticsNodeInteraction.type(text: String) =
        performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(text)) }

    /**
     * The wait for idle inside the condition lets posted work run before the latest toast is read.
     * The comparison is exact, so an older toast with different text keeps waiting.
     */
    private fun expectToast(text: String) =
        rule.waitUntil(15_000) { rule.waitForIdle(); ShadowToast.getTextOfLatestToast() == text }

    /**
     * Marking onboarding complete before launch makes the app open at Log In instead of the
     * onboarding pages.
     */
    private fun launchAfterOnboarding(): ActivityScenario<MainActivity> {
        runBlocking { TestApp.app.userPreferences.setOnboardingCompleted(true) }
        return ActivityScenario.launch(MainActivity::class.java)
    }

    @Test
    fun firstStartShowsOnboardingAndFinishLeadsToLoginForGood() {
        // The onboarding flag's DataStore outlives each test's Application, as SocketIoManager does.
        runBlocking { TestApp.app.userPreferences.clearOnboardingStatus() }
        // Two Next clicks and a Finish walk through the onboarding pages. The second launch then
        // checks that the completion was stored, because it opens straight at Log In.
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("Next")
            rule.onNodeWithText("Next").performClick()
            rule.onNodeWithText("Next").performClick()
            rule.onNodeWithText("Finish").performClick()
            rule.waitForText("Log In")
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("Log In")
            rule.onNodeWithText("Next").assertDoesNotExist()
        }
    }

    @Test
    fun logInShowsServerErrorsThenOpensTheShell() {
        // The account already exists on the stub server, so only the UI login path is under test.
        val account = StubServer.signUp("login")
        launchAfterOnboarding().use {
            rule.waitForText("Log In")
            rule.onNodeWithText("Email").type(account.email)
            rule.onNodeWithText("Log In").performClick()
            // With only the email filled, the app reports the missing-field message before any
            // valid login.
            expectToast("Email and password are required")
            rule.onNodeWithText("Password").type("wrong-password")
            rule.onNodeWithText("Log In").performClick()
            expectToast("Invalid email or password")
            rule.onNodeWithText("Password").type(account.password)
            rule.onNodeWithText("Log In").performClick()
            rule.waitForText("Notifications")
            rule.onNodeWithText("Log In").assertDoesNotExist()
        }
    }

    @Test
    fun signUpOpensTheShellAsTheNewUser() {
        // nanoTime in base 36 gives a username that differs on every run, so sign-up never hits an
        // existing user.
        val username = "signup_${System.nanoTime().toString(36)}"
        launchAfterOnboarding().use {
            rule.waitForText("Log In")
            rule.onNodeWithText("No account yet? Sign up").performClick()
            rule.onNodeWithText("Username").type(username)
            rule.onNodeWithText("Email").type("$username@test.example")
            rule.onNodeWithText("Password").type("secret123")
            rule.onNodeWithText("Sign Up").performClick()
            rule.waitForText("Notifications")
            rule.onNodeWithText(username).assertExists() // the drawer header shows the new user
        }
    }

    @Test
    fun googleSignInCancelFailsThenAnAccountSignsIn() {
        launchAfterOnboarding().use {
            rule.waitForText("Continue with Google")
            // The first attempt is cancelled to check the failure toast, then a second attempt
            // supplies an email and must reach the shell.
            rule.onNodeWithText("Continue with Google").performClick()
            rule.onNodeWithText("Cancel").performClick()
            expectToast("Google Sign-In failed.")
            rule.onNodeWithText("Continue with Google").performClick()
            rule.onNodeWithText("Google account email").type("g_${System.nanoTime().toString(36)}@test.example")
            rule.onNodeWithText("Continue").performClick()
            rule.waitForText("Notifications")
        }
    }

    @Test
    fun storedSessionOpensTheShellDirectly() {
        // Signing in before launch stores a session, so the app must skip Log In entirely.
        TestApp.signIn(StubServer.signUp("stored"))
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("Notifications")
            rule.onNodeWithText("Log In").assertDoesNotExist()
        }
    }

    @Test
    fun logOutFromTheDrawerReturnsToLoginAndDisconnects() {
        TestApp.signIn(StubServer.signUp("logout"))
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("Notifications")
            // Waiting for the socket to connect first means the later disconnect check shows that
            // logging out closed it.
            rule.waitUntil(15_000) { TestApp.app.socketIoManager.isConnected() }
            rule.onNodeWithContentDescription("Profile").performClick()
            rule.onNodeWithText("Log Out").performClick()
            rule.waitForText("Log In")
            rule.waitUntil(5_000) { !TestApp.app.socketIoManager.isConnected() }
            // After logging out, no token may remain stored.
            assertNull(TestApp.app.tokenRepository.getToken())
        }
    }
}
