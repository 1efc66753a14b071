/*
 * Drives MainActivity under Robolectric through the Compose test API while a stub server holds
 * every account, regret and friendship. Each test signs up fresh accounts and seeds data over the
 * server's HTTP API, then launches the activity signed in as one of them. It taps through the
 * screens and checks both what is shown and what the server stored. The helpers share the rule and
 * the scenario, so launch must run before any node is queried. Every wait idles the main looper on
 * each poll so that posted work can run, and close tears down the activity and the socket after
 * each test.
 */
package com.example.regretify.ui.theme.screens.profile

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isNotSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.regretify.MainActivity
import com.example.regretify.network.SocketIoManager
import com.example.regretify.testing.StubServer
import com.example.regretify.testing.TestApp
import com.google.gson.JsonObject
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream

/** Own profile, edit profile with images, other users' profiles and the friends lists, each from its screen on MainActivity. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1600dp")
class ProfileJobsTest {
    /**
     * An empty compose rule starts no activity of its own; the composition to query comes from the
     * ActivityScenario that launch starts.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Null until launch runs; close uses a safe call so a test that fails before launching still
     * tears down.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    /**
     * JUnit builds a new instance for each test, so every test gets its own base-36 suffix;
     * appending it to posted texts and profile fields lets substring waits match only this test's
     * content.
     */
    private val run = System.nanoTime().toString(36)

    @After
    fun close() {
        // The activity is closed first, then the socket singleton is disconnected so the next test
        // starts without a live connection.
        scenario?.close()
        SocketIoManager.disconnect()
    }

    // ---- helpers

    private fun launch(me: StubServer.Account, tab: String) {
        // Signing in comes before the launch because the test then waits for [tab], which it
        // expects on the first screen.
        TestApp.signIn(me)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // onNodeWithText fails when a label matches several nodes, so the tab is tapped through
        // the first of all matches.
        waitForText(tab)
        compose.onAllNodesWithText(tab).onFirst().performClick()
    }

    /**
     * Polls for up to 15 seconds and throws on timeout; idling the main looper inside each poll
     * runs the tasks posted to it, without which the condition might never change.
     */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(15_000) {
        ShadowLooper.idleMainLooper()
        condition()
    }

    /**
     * Substring matching lets a wait succeed on text that is only part of a node, such as a handle
     * shown with other words.
     */
    private fun waitForText(text: String) =
        waitFor { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Returns once no node contains [text] at all, even as part of longer text.
     */
    private fun waitForNoText(text: String) =
        waitFor { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }

    /**
     * Waits first, then needs exactly one node with exactly [text]; use it only for labels that
     * appear once on screen.
     */
    private fun click(text: String) {
        waitForText(text)
        compose.onNodeWithText(text).performClick()
    }

    /** Taps [text] until [done]: a request whose id is still loading does nothing, and the user taps again. */
    private fun clickUntil(node: SemanticsMatcher, done: () -> Boolean) = waitFor {
        // The node can vanish between polls as the screen changes state, so it is tapped only
        // while present; done is checked after each tap, so it may be tapped several times.
        if (compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty()) compose.onNode(node).performClick()
        done()
    }

    /** The button [label] in the list row that shows [owner]'s handle. */
    private fun buttonOf(owner: StubServer.Account, label: String): SemanticsNodeInteraction {
        // Narrows the label to the row holding the handle, so equal buttons in other rows never
        // match.
        waitFor {
            compose.onAllNodes(hasText(label) and hasAnyAncestor(hasText("@${owner.username}")))
                .fetchSemanticsNodes().isNotEmpty()
        }
        // onNode needs exactly one match, so the row must hold a single [label].
        return compose.onNode(hasText(label) and hasAnyAncestor(hasText("@${owner.username}")))
    }

    /**
     * SetText replaces the whole content of the field found by its label text, so earlier text in
     * it does not matter.
     */
    private fun typeInto(label: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(text)) }

    /** RegretItem's clickable parts, in order: avatar, name, menu, then the action bar. */
    private fun part(regretText: String, index: Int): SemanticsNodeInteraction =
        compose.onNode(hasText(regretText) and hasClickAction()).onChildren().filter(hasClickAction())[index]

    /**
     * Creates the regret over the API as [account] and returns the server's _id, used later to
     * check reactions, bookmarks and deletion.
     */
    private fun post(account: StubServer.Account, text: String): String =
        StubServer.request("POST", "api/regrets", account.token, mapOf("text" to text)).asJsonObject["_id"].asString

    private fun requestFriendship(from: StubServer.Account, to: StubServer.Account) =
        StubServer.request("POST", "api/friends/request/${to.id}", from.token)

    private fun status(me: StubServer.Account, other: StubServer.Account): String =
        StubServer.request("GET", "api/friends/status/${other.id}", me.token).asJsonObject["status"].asString

    private fun profile(me: StubServer.Account): JsonObject =
        StubServer.request("GET", "api/users/profile", me.token).asJsonObject

    private fun toast(): String? = ShadowToast.getTextOfLatestToast()

    // ---- own profile

    @Test
    fun profileTab_showsMyHeaderAndRegrets_reactsBookmarksAndOpensDetail() {
        val me = StubServer.signUp("own")
        val regretId = post(me, "my regret $run")
        launch(me, "Profile")
        waitForText("@${me.username}")
        waitForText("my regret $run")

        part("my regret $run", HEART).performClick()
        // toString of the element gives quoted JSON for a string, and "null" for a JSON null
        // before any reaction, so the comparison never calls asString on a null.
        waitFor { StubServer.request("GET", "api/reactions/$regretId/my-reaction", me.token).asJsonObject["type"].toString() == "\"heart\"" }
        part("my regret $run", BOOKMARK).performClick()
        waitFor { StubServer.request("GET", "api/bookmarks/my-ids", me.token).asJsonArray.any { it.asString == regretId } }

        // Tapping the text opens the regret; the wait treats the profile's handle leaving the
        // screen as having left the profile.
        compose.onNodeWithText("my regret $run").performClick()
        waitFor { compose.onAllNodesWithText("@${me.username}").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun profileTab_ownerEditsAndDeletesARegret() {
        val me = StubServer.signUp("owner")
        post(me, "to edit $run")
        val doomed = post(me, "to delete $run")
        launch(me, "Profile")
        waitForText("to delete $run")

        // MENU is the clickable child index of the regret's menu; the menu offers Delete and Edit.
        part("to delete $run", MENU).performClick()
        click("Delete")
        compose.onAllNodesWithText("Delete").onFirst().performClick() // the dialog's confirm button
        waitForNoText("to delete $run")
        // Deletion is confirmed on the server too: the author's regret list must no longer hold
        // the deleted id.
        assertTrue(StubServer.request("GET", "api/users/${me.id}/regrets", me.token).asJsonArray.none { it.asJsonObject["_id"].asString == doomed })

        part("to edit $run", MENU).performClick()
        click("Edit")
        // Edit must open a text field that already holds the regret's text.
        waitFor { compose.onAllNodes(hasSetTextAction() and hasText("to edit $run")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun profileTab_reloadsWhenShownAgain_andLogsOut() {
        val me = StubServer.signUp("reload")
        launch(me, "Profile")
        waitForText("@${me.username}")
        // The bio changes on the server only; the new text appears only if the profile refetches
        // when its tab is shown again.
        StubServer.request("PUT", "api/users/profile", me.token, mapOf("bio" to "bio from elsewhere $run"))
        compose.onNodeWithText("Feed").performClick()
        compose.onNodeWithText("Profile").performClick()
        waitForText("bio from elsewhere $run")

        compose.onNodeWithContentDescription("Log out").performClick()
        // Logging out must return to the sign-in screen and leave no stored token.
        waitForText("Continue with Google")
        assertNull(TestApp.app.tokenRepository.getToken())
    }

    // ---- edit profile

    @Test
    fun editProfile_savesTheFieldsAndGoesBackToTheUpdatedProfile() {
        val me = StubServer.signUp("edit")
        launch(me, "Profile")
        click("Edit Profile")
        // Waits for all five editable fields so that typing starts on the loaded form.
        waitFor { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 5 }
        typeInto("Name", "New Name $run")
        typeInto("Bio", "new bio $run")
        typeInto("Website", "https://example.org/$run")
        compose.onNodeWithContentDescription("Save Profile").performClick()

        // The new name shows once the screen is back on the profile; no editable fields may
        // remain.
        waitForText("New Name $run") // back on the profile, reloaded
        waitFor { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }
        // The saved fields are read back from the server, not only from the screen.
        val saved = profile(me)
        assertEquals("New Name $run", saved["name"].asString)
        assertEquals("new bio $run", saved["bio"].asString)
        assertEquals("https://example.org/$run", saved["website"].asString)
    }

    @Test
    fun editProfile_takenUsername_showsTheErrorAndStays() {
        val me = StubServer.signUp("taken")
        val other = StubServer.signUp("holder")
        launch(me, "Profile")
        click("Edit Profile")
        waitFor { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 5 }
        typeInto("Username", other.username)
        compose.onNodeWithContentDescription("Save Profile").performClick()

        // The server's refusal surfaces as this toast; the Save button still existing shows the
        // form stayed open.
        waitFor { toast() == "Username is already taken" }
        compose.onNodeWithContentDescription("Save Profile").assertExists()
        // The server must still hold the old username.
        assertEquals(me.username, profile(me)["username"].asString)
    }

    @Test
    fun editProfile_pickedAvatarAndCoverUploadAndShowFromTheServer() {
        val me = StubServer.signUp("images")
        launch(me, "Profile")
        click("Edit Profile")

        // Each image upload is checked by waiting for the server to report a URL and comparing the
        // downloaded bytes with those picked.
        pickImage("Avatar", "image/png", PNG)
        waitFor { !profile(me)["avatar"].isJsonNull }
        assertArrayEquals(PNG, download(profile(me)["avatar"].asString))

        pickImage("Cover Image", "image/png", PNG)
        waitFor { !profile(me)["coverImage"].isJsonNull }
        assertArrayEquals(PNG, download(profile(me)["coverImage"].asString))
    }

    @Test
    fun editProfile_uploadOfANonImage_showsTheServerError() {
        val me = StubServer.signUp("badimage")
        launch(me, "Profile")
        click("Edit Profile")

        // A text/plain upload must be refused with the server's message as a toast and leave the
        // avatar null.
        pickImage("Avatar", "text/plain", "not an image".toByteArray())
        waitFor { toast() == "Only image files are accepted" }
        assertTrue(profile(me)["avatar"].isJsonNull)
    }

    /** Taps the image [target], then answers the picker's GetContent request with a content Uri of [type]. */
    private fun pickImage(target: String, type: String, bytes: ByteArray) {
        // The image buttons are tapped only after the form's five fields show that it has loaded.
        waitFor { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 5 }
        // Registers TypedImages under AUTHORITY so the resolver's getType answers from the Uri
        // built below.
        Robolectric.setupContentProvider(TypedImages::class.java, AUTHORITY)
        // nanoTime makes each Uri distinct; its type query parameter is what TypedImages.getType
        // returns.
        val uri = Uri.parse("content://$AUTHORITY/${System.nanoTime()}?type=$type")
        // The shadow resolver hands these bytes to whoever opens the Uri as a stream.
        shadowOf(TestApp.app.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        compose.onNodeWithContentDescription(target).performClick()
        // Robolectric records the activity started for a result instead of opening a picker; the
        // test checks it is GET_CONTENT and answers RESULT_OK with the Uri as data.
        scenario!!.onActivity {
            val request = shadowOf(it).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
            shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
    }

    /**
     * Downloads with a plain OkHttp client; use closes the response, and the body must be present.
     */
    private fun download(url: String): ByteArray =
        OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }

    /** Answers only getType, with the Uri's type parameter; the stream itself is registered on the resolver. */
    class TypedImages : ContentProvider() {
        /**
         * Returning true reports the provider as loaded; the other overrides answer with null or
         * 0.
         */
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = uri.getQueryParameter("type")
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    // ---- other users' profiles

    @Test
    fun userProfile_headerFollowsEachFriendshipState_andShowsRegretsAndReplies() {
        val me = StubServer.signUp("viewer")
        val stranger = StubServer.signUp("stranger")
        val asker = StubServer.signUp("asker")
        // The asker's request makes me its receiver, and the asker's reply on the stranger's
        // regret gives the asker's Replies tab something to show.
        requestFriendship(asker, me)
        post(asker, "asker's regret $run")
        val strangersRegret = post(stranger, "stranger's regret $run")
        StubServer.request("POST", "api/comments", asker.token, mapOf("regretId" to strangersRegret, "text" to "a reply"))
        launch(me, "Friends")

        // none -> sent -> none
        click("Connect")
        click("@${stranger.username}")
        click("Send Request")
        waitFor { status(me, stranger) == "pending_sent" }
        // A tap while the request is still loading does nothing, so Cancel Request is tapped until
        // the server reports no friendship.
        clickUntil(hasText("Cancel Request")) { status(me, stranger) == "none" }
        waitForText("Send Request")
        compose.onNodeWithContentDescription("Back").performClick()

        // received -> friends -> message -> none; the tabs show the regrets and the replies
        click("Pending")
        click("@${asker.username}")
        waitForText("asker's regret $run")
        click("Replies")
        waitForText("stranger's regret $run")
        click("Accept Request")
        waitFor { status(me, asker) == "accepted" }
        // Message opens the chat, shown by its input hint, and Back returns to the profile for the
        // removal.
        click("Message")
        waitForText("Type a message...")
        compose.onNodeWithContentDescription("Back").performClick()
        click("Remove Friend")
        waitFor { status(me, asker) == "none" }
        waitForText("Send Request")
    }

    @Test
    fun userProfile_showsAFailedActionsError() {
        val me = StubServer.signUp("late")
        val other = StubServer.signUp("early")
        post(other, "early regret $run")
        launch(me, "Friends")
        click("Connect")
        click("@${other.username}")
        waitForText("Send Request")
        // The page fetches the status again once the regrets are in; that fetch must see no request yet.
        waitForText("early regret $run")
        // About a second of sleeps and looper idling lets that status fetch finish before the
        // server state changes.
        repeat(20) { Thread.sleep(50); ShadowLooper.idleMainLooper() }
        requestFriendship(other, me) // the server now refuses my request

        click("Send Request")
        // The failed request shows this toast and the button returns to Send Request.
        waitFor { toast() == "Failed to send request" }
        waitForText("Send Request")
    }

    @Test
    fun userProfile_ofMyself_offersEditProfile() {
        val me = StubServer.signUp("self")
        post(me, "seen in the feed $run")
        launch(me, "Feed")
        waitForText("seen in the feed $run")
        part("seen in the feed $run", 0).performClick() // the author's avatar
        // My own profile offers Edit Profile, and it opens the five-field form.
        click("Edit Profile")
        waitFor { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 5 }
    }

    // ---- friends

    @Test
    fun friends_acceptRejectRemoveCancelAndSuggestions() {
        val me = StubServer.signUp("friendly")
        val accepted = StubServer.signUp("accepted")
        val rejected = StubServer.signUp("rejected")
        val wanted = StubServer.signUp("wanted")
        val suggested = StubServer.signUp("suggested")
        // Two requests come to me and one goes from me, filling the Pending and Sent tabs.
        requestFriendship(accepted, me)
        requestFriendship(rejected, me)
        requestFriendship(me, wanted)
        launch(me, "Friends")

        buttonOf(accepted, "Accept").performClick()
        buttonOf(rejected, "Reject").performClick()
        waitForText("No pending friend requests.")
        // Accept and Reject are checked on the server as well as by the empty Pending list.
        waitFor { status(me, accepted) == "accepted" && status(me, rejected) == "none" }

        // The Friends bottom tab is the selected one, so the unselected clickable Friends node is
        // the list tab inside the screen.
        compose.onNode(hasText("Friends") and hasClickAction() and isNotSelected()).performClick()
        buttonOf(accepted, "Remove").performClick()
        waitForText("You haven't added any friends yet.")
        waitFor { status(me, accepted) == "none" }

        click("Sent")
        buttonOf(wanted, "Cancel").performClick()
        waitForText("No sent friend requests.")
        waitFor { status(me, wanted) == "none" }

        click("Connect")
        // Add Friend sends a request; the row's Pending button then cancels it, tapped until the
        // server reports no friendship.
        buttonOf(suggested, "Add Friend").performClick()
        waitFor { status(me, suggested) == "pending_sent" }
        clickUntil(hasText("Pending") and hasAnyAncestor(hasText("@${suggested.username}"))) { status(me, suggested) == "none" }
        // Waits until the row offers Add Friend again.
        buttonOf(suggested, "Add Friend")
    }

    @Test
    fun friends_rowOpensTheProfileAndTheChat_andAddFriendOpensSearch() {
        val me = StubServer.signUp("rows")
        val friend = StubServer.signUp("pal")
        requestFriendship(friend, me)
        // The friendship is accepted over the API, so the test starts with one friend.
        val friendshipId = StubServer.request("GET", "api/friends/pending/received", me.token).asJsonArray[0].asJsonObject["friendshipId"].asString
        StubServer.request("PUT", "api/friends/accept/$friendshipId", me.token)
        launch(me, "Friends")

        compose.onNode(hasText("Friends") and hasClickAction() and isNotSelected()).performClick()
        // Waiting for the friend's Remove button shows the friends list has loaded.
        buttonOf(friend, "Remove")
        // The single friend row holds the only Message button, which opens the chat.
        compose.onNodeWithContentDescription("Message").performClick()
        waitForText("Type a message...")
        compose.onNodeWithContentDescription("Back").performClick()

        compose.onNode(hasText("Friends") and hasClickAction() and isNotSelected()).performClick() // the tab starts on Pending again
        // Tapping the handle opens the friend's profile, which offers Remove Friend.
        click("@${friend.username}")
        waitForText("Remove Friend")
        compose.onNodeWithContentDescription("Back").performClick()

        // Add Friend opens search, recognised by its hint text.
        compose.onNodeWithContentDescription("Add Friend").performClick()
        waitForText("Search regrets and users")
    }

    /**
     * MENU, HEART and BOOKMARK are indices into the clickable children that part returns;
     * AUTHORITY ties the provider registration to the Uris that pickImage builds; PNG is the byte
     * payload uploaded and compared after download.
     */
    private companion object {
        const val MENU = 2
        const val HEART = 5
        const val BOOKMARK = 7
        const val AUTHORITY = "com.example.regretify.test.images"
        val PNG = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 1, 2, 3)
    }
}
