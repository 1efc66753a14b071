/*
 * Drives MainActivity under Robolectric through the user's tasks on the feed: paging, live updates
 * from another user, friend suggestions, reactions, bookmarks, creating, editing, deleting and
 * sharing regrets, the detail page, and search. Each test signs up accounts and seeds data
 * directly on the stub server, launches the activity signed in, and acts through Compose
 * semantics. It checks the result both on screen and by asking the server. The helpers wait by
 * polling while advancing the main looper, since network replies, socket events and delayed work
 * all arrive asynchronously.
 */
package com.example.regretify.ui.theme.screens.Feed

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.regretify.MainActivity
import com.example.regretify.testing.StubServer
import com.example.regretify.testing.TestApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/** The feed, regret, bookmark and search jobs, each started where a user starts it on MainActivity. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class FeedJobsTest {
    /**
     * An empty rule, because each test launches the activity itself through ActivityScenario
     * rather than through the rule.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Kept so close() can end the activity after each test; it stays null if a test fails before
     * launch.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    /**
     * A base-36 tag added to texts, so this test's rows don't match rows left on the server by
     * other tests.
     */
    private val run = System.nanoTime().toString(36)

    @After
    fun close() { scenario?.close() }

    // ---- helpers

    private fun launch(me: StubServer.Account) {
        // Signing in before launch makes MainActivity start with a token and onboarding already
        // done; the test waits for "Home" before acting.
        TestApp.signIn(me)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitForText("Home")
    }

    /** Polls [condition], letting the main looper's clock run on so delayed work (debounce) happens. */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(30_000) {
        // Each poll moves the main looper's clock on 100 ms; without it, delayed work would never
        // run and the condition could never change. The whole wait times out after 30 s.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        condition()
    }

    /**
     * Substring match, so a row counts even when the text is only part of a larger node's text.
     */
    private fun waitForText(text: String) =
        waitFor { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** Waits for the text outside the input, which still holds it until the send comes back. */
    private fun waitForPosted(text: String) =
        waitFor { compose.onAllNodes(hasText(text, substring = true) and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Waits until no node contains the text anywhere, as a substring.
     */
    private fun waitForNoText(text: String) =
        waitFor { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }

    /**
     * Posts a regret as the given account directly on the server and returns its _id.
     */
    private fun post(account: StubServer.Account, text: String): String =
        StubServer.request("POST", "api/regrets", account.token, mapOf("text" to text)).asJsonObject["_id"].asString

    /** RegretItem's clickable parts, in order: avatar, name, menu, then the action bar. */
    private fun part(regretText: String, index: Int): SemanticsNodeInteraction =
        compose.onNode(hasText(regretText, substring = true) and hasClickAction())
            .onChildren().filter(hasClickAction())[index]

    /**
     * Scrolls the feed down step by step (no fling, less than a screen) until [text] is on screen.
     * At the end it goes back a little, as a user does who reached the end while page 1 was loading again.
     */
    private fun scrollFeedUntil(text: String) = waitFor {
        // The first scrollable node is taken to be the feed.
        val list = compose.onAllNodes(hasScrollToIndexAction()).onFirst()
        val range = list.fetchSemanticsNode().config[SemanticsProperties.VerticalScrollAxisRange]
        // Steps down 300 while the scroll position is below its maximum. At the end it steps back
        // 600, and the next poll sees value below max and steps down again. For example, a value
        // at max gives -600, and the following poll gives +300.
        val step = if (range.value() < range.maxValue()) 300f else -600f
        // ScrollBy moves by a fixed amount rather than flinging, so rows are passed one screenful
        // or less at a time.
        list.performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, step) }
        // Exact match here, unlike waitForText: a substring search for "page … #1" would also
        // match "#10" and "#11".
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * index counts editable fields in semantics order; SetText replaces the field's content rather
     * than appending to it.
     */
    private fun typeInto(index: Int, text: String) =
        compose.onAllNodes(hasSetTextAction())[index].performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(text)) }

    private fun openMenuItem(regretText: String, item: String) {
        // MENU is the row's third clickable child, the overflow menu; the item is then found by
        // its text.
        part(regretText, MENU).performClick()
        compose.onNodeWithText(item).performClick()
    }

    /** Opens the regret's Edit screen from its menu, waits for the loaded text, replaces it and saves. */
    private fun editFromMenu(regretText: String, newText: String) {
        openMenuItem(regretText, "Edit")
        waitForText("Edit Regret")
        // Waiting for the old text makes sure the Edit screen has filled its field before the new
        // text replaces it.
        waitForText(regretText)
        typeInto(0, newText)
        compose.onNodeWithText("Save").performClick()
    }

    /**
     * Reads the user's reaction type from the server; a JSON null becomes a Kotlin null.
     */
    private fun myReaction(me: StubServer.Account, regretId: String) =
        StubServer.request("GET", "api/reactions/$regretId/my-reaction", me.token).asJsonObject["type"]
            .let { if (it.isJsonNull) null else it.asString }

    /**
     * The ids of the user's bookmarked regrets, as strings.
     */
    private fun bookmarkIds(me: StubServer.Account) =
        StubServer.request("GET", "api/bookmarks/my-ids", me.token).asJsonArray.map { it.asString }

    private fun sharedText(): String? {
        var chooser: Intent? = null
        // Robolectric's nextStartedActivity takes the next started intent off the queue, so each
        // call reads the share that came after the previous one.
        scenario!!.onActivity { chooser = shadowOf(it).nextStartedActivity }
        // The share sheet is a chooser wrapping the real intent; the shared text is inside
        // EXTRA_INTENT. The result is null if nothing was started.
        return chooser?.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.getStringExtra(Intent.EXTRA_TEXT)
    }

    // ---- feed

    @Test
    fun feedShowsRegretsAndLoadsTheNextPageOnScroll() {
        // Regrets #0 to #11 are posted in order, so #11 is the newest and appears first.
        val me = StubServer.signUp("feed")
        (0..11).forEach { post(me, "page $run #$it") }
        launch(me)
        // The newest row shows on the first screen.
        waitForText("page $run #11")
        // The oldest of the twelve is on page 2, loaded once the end of the list is reached.
        scrollFeedUntil("page $run #0")
    }

    @Test
    fun feedFollowsAnotherUsersNewEditedAndDeletedRegretsWithoutARefresh() {
        val me = StubServer.signUp("live")
        val other = StubServer.signUp("liveauthor")
        val edited = post(other, "to edit $run")
        val deleted = post(other, "to delete $run")
        launch(me)
        waitForText("to delete $run")
        // These changes go straight to the server after launch; the app isn't refreshed, so they
        // must reach the feed live.
        post(other, "new live $run")
        StubServer.request("PUT", "api/regrets/$edited", other.token, mapOf("text" to "edited live $run"))
        StubServer.request("DELETE", "api/regrets/$deleted", other.token)
        waitForText("edited live $run")
        // The deleted row must leave the list.
        waitForNoText("to delete $run")
        // The new regret goes on top, which may be above the rows in view.
        waitFor {
            // Scrolls back to the top on every poll, since rows may still be arriving.
            compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToIndex(0)
            compose.onAllNodesWithText("new live $run").fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun peopleYouMayKnowSendsAndCancelsAFriendRequest() {
        val me = StubServer.signUp("suggest")
        val other = StubServer.signUp("suggested")
        post(me, "suggestions $run")
        launch(me)
        waitForText("suggestions $run")
        // The suggestions show further down the feed, so it scrolls until the suggested username
        // is in view.
        scrollFeedUntil(other.username)
        // The button is looked up only under the suggested user's card, so buttons on other cards
        // can't match.
        val button = { label: String -> compose.onNode(hasText(label) and hasAnyAncestor(hasText(other.username))) }
        // Reads the friendship status string from the server, as seen by me.
        fun status() = StubServer.request("GET", "api/friends/status/${other.id}", me.token).asJsonObject["status"].asString
        button("Add Friend").performClick()
        // Polled, because the request is sent asynchronously after the tap.
        waitFor { status() == "pending_sent" }
        // A tap before the request's id has come back only fetches it, so tap until it cancels.
        waitFor {
            // Taps only while "Pending" is shown, then checks whether the server status has gone
            // back to "none".
            if (compose.onAllNodes(hasText("Pending") and hasAnyAncestor(hasText(other.username))).fetchSemanticsNodes().isNotEmpty()) {
                button("Pending").performClick()
            }
            status() == "none"
        }
    }

    @Test
    fun reactingOnTheFeedIsSavedAndTheCountComesBack() {
        val me = StubServer.signUp("react")
        val text = "react $run"
        val id = post(me, text)
        launch(me)
        waitForText(text)
        // The action-bar button at SUPPORT is expected to save the reaction type "relate" on the
        // server.
        part(text, SUPPORT).performClick()
        waitFor { myReaction(me, id) == "relate" }
        // The count arrives over the socket and shows next to the button.
        waitFor { part(text, SUPPORT).fetchSemanticsNode().config.getOrNull(SemanticsProperties.Text)?.any { it.text == "1" } == true }
    }

    @Test
    fun bookmarkFromTheFeedThenRemoveItOnTheBookmarksScreen() {
        val me = StubServer.signUp("bookmark")
        val text = "bookmark $run"
        val id = post(me, text)
        launch(me)
        waitForText(text)
        // BOOKMARK toggles the bookmark; the server's id list confirms it was saved.
        part(text, BOOKMARK).performClick()
        waitFor { id in bookmarkIds(me) }
        // Opens the drawer through the first node described "Profile", then taps the drawer entry
        // that leads to the Bookmarks screen.
        compose.onAllNodesWithContentDescription("Profile").onFirst().performClick()
        compose.onNodeWithText(BOOKMARKS_DRAWER_ITEM).performClick()
        waitForText("Bookmarks")
        waitForText(text)
        // On the Bookmarks screen the same row's bookmark button removes it, and the row
        // disappears.
        part(text, BOOKMARK).performClick()
        waitForNoText(text)
        waitFor { id !in bookmarkIds(me) }
    }

    @Test
    fun removingABookmarkWhoseRegretIsGoneShowsTheServerErrorAndKeepsIt() {
        val me = StubServer.signUp("bmerror")
        val author = StubServer.signUp("bmauthor")
        val text = "gone $run"
        val id = post(author, text)
        // The bookmark is made on the server before launch, so the Bookmarks screen lists it from
        // the start.
        StubServer.request("POST", "api/bookmarks/toggle", me.token, mapOf("regretId" to id))
        launch(me)
        compose.onAllNodesWithContentDescription("Profile").onFirst().performClick()
        compose.onNodeWithText(BOOKMARKS_DRAWER_ITEM).performClick()
        waitForText(text)
        // The author deletes the regret while it is on screen, so removing the bookmark fails on
        // the server.
        StubServer.request("DELETE", "api/regrets/$id", author.token)
        part(text, BOOKMARK).performClick()
        // The failure shows as a toast, and the row stays on screen.
        waitFor { ShadowToast.getTextOfLatestToast() == "Failed to remove bookmark" }
        waitForText(text)
    }

    @Test
    fun createRegretChecksTheTextThenPostsAndGoesBack() {
        val me = StubServer.signUp("create")
        launch(me)
        compose.onNodeWithContentDescription("Create new Regret").performClick()
        waitForText("What do you regret?")
        // Text of only spaces is rejected on the client with a message, and the screen stays open.
        typeInto(0, "   ")
        compose.onNodeWithText("Post").performClick()
        waitForText("Regret text cannot be empty.")
        val text = "created $run"
        // Fields in order: 0 is the text, 1 the category, 2 the year.
        typeInto(0, text)
        typeInto(1, "career")
        typeInto(2, "2019")
        compose.onNodeWithText("Post").performClick()
        waitForText("Home")
        waitForText(text)
        // The server's list is checked as raw JSON text; on failure the assertion message shows
        // that JSON.
        val mine = StubServer.request("GET", "api/users/${me.id}/regrets", me.token).toString()
        assertTrue(mine, mine.contains(text) && mine.contains("career") && mine.contains("2019"))
    }

    @Test
    fun editFromTheOwnersMenuLoadsSavesAndShowsTheChange() {
        val me = StubServer.signUp("edit")
        val text = "before edit $run"
        val id = post(me, text)
        launch(me)
        waitForText(text)
        // Editing from the feed returns to Home, which shows the new text.
        editFromMenu(text, "after edit $run")
        waitForText("Home")
        waitForText("after edit $run")
        // The server also holds the new text.
        assertEquals("after edit $run", StubServer.request("GET", "api/regrets/$id", me.token).asJsonObject["text"].asString)
        // Edited from the detail page's menu, the page shows the new text when the app comes back to it.
        part("after edit $run", REPLY).performClick()
        // "No comments yet." is the sign that the detail page of a regret with no comments is
        // open.
        waitForText("No comments yet.")
        editFromMenu("after edit $run", "edited on detail $run")
        waitForText("No comments yet.")
        // waitForPosted leaves out editable fields, so a field still holding the new text can't
        // satisfy the wait; only the detail page's own display of it can.
        waitForPosted("edited on detail $run")
    }

    @Test
    fun deleteAsksForConfirmationAndTheRowLeavesTheFeed() {
        val me = StubServer.signUp("delete")
        val text = "delete me $run"
        val id = post(me, text)
        launch(me)
        waitForText(text)
        // Delete from the row's menu opens a confirmation dialog; its Delete button is then
        // tapped.
        openMenuItem(text, "Delete")
        waitForText("Are you sure you want to delete this regret?")
        compose.onNodeWithText("Delete").performClick()
        waitForNoText(text)
        val mine = StubServer.request("GET", "api/users/${me.id}/regrets", me.token).toString()
        // The deleted id no longer appears in the user's regrets on the server.
        assertTrue(mine, !mine.contains(id))
    }

    @Test
    fun menuOffersEditAndDeleteToTheOwnerOnlyAndBothSharesSendTheText() {
        val me = StubServer.signUp("owner")
        val other = StubServer.signUp("stranger")
        val theirs = "theirs $run"
        val mine = "mine $run"
        post(other, theirs)
        post(me, mine)
        launch(me)
        waitForText(theirs)
        // For another user's regret, the menu offers Share but neither Edit nor Delete.
        part(theirs, MENU).performClick()
        waitForText("Share")
        assertTrue(compose.onAllNodesWithText("Edit").fetchSemanticsNodes().isEmpty())
        assertTrue(compose.onAllNodesWithText("Delete").fetchSemanticsNodes().isEmpty())
        compose.onNodeWithText("Share").performClick()
        // The menu's Share starts a chooser whose text contains the regret.
        assertTrue(sharedText()!!.contains(theirs))
        // The owner's own regret offers Edit and Delete as well as Share.
        part(mine, MENU).performClick()
        waitForText("Edit")
        compose.onNodeWithText("Delete").assertExists()
        compose.onNodeWithText("Share").performClick()
        assertTrue(sharedText()!!.contains(mine))
        // The action bar's SHARE button also shares the regret's text.
        part(mine, SHARE).performClick()
        assertTrue(sharedText()!!.contains(mine))
    }

    // ---- regret detail

    @Test
    fun detailPageCommentsRepliesReactsAndShowsCommentsPostedElsewhere() {
        val me = StubServer.signUp("detail")
        val other = StubServer.signUp("commenter")
        val text = "detail $run"
        val id = post(me, text)
        launch(me)
        waitForText(text)
        part(text, REPLY).performClick()
        waitForText("No comments yet.")
        // On the detail page, field 0 is the comment input; Send posts it.
        typeInto(0, "first comment $run")
        compose.onNodeWithContentDescription("Send").performClick()
        waitForPosted("first comment $run")
        // Tapping Reply on the posted comment sets the input to reply to its author.
        compose.onNodeWithText("Reply").performClick()
        waitForText("Replying to @${me.username}")
        typeInto(0, "a reply $run")
        compose.onNodeWithContentDescription("Send").performClick()
        waitForPosted("a reply $run")
        val comments = StubServer.request("GET", "api/comments/$id", me.token).asJsonArray.map { it.asJsonObject }
        // The server has linked the reply to the first comment: its parentId equals the comment's
        // _id.
        assertEquals(comments.first { it["text"].asString == "first comment $run" }["_id"].asString,
            comments.first { it["text"].asString == "a reply $run" }["parentId"].asString)
        // Another user comments directly on the server, and the open page must show it without a
        // refresh.
        StubServer.request("POST", "api/comments", other.token, mapOf("regretId" to id, "text" to "from elsewhere $run"))
        waitForText("from elsewhere $run")
        part(text, HEART).performClick()
        part(text, BOOKMARK).performClick()
        // Both the heart reaction and the bookmark made from the detail page reach the server.
        waitFor { myReaction(me, id) == "heart" && id in bookmarkIds(me) }
    }

    @Test
    fun ownerDeletesFromTheDetailPageAndItCloses() {
        val me = StubServer.signUp("closes")
        val text = "closes $run"
        val id = post(me, text)
        launch(me)
        waitForText(text)
        part(text, REPLY).performClick()
        waitForText("No comments yet.")
        // Delete from the detail page's own menu closes the page and returns to Home with a toast.
        openMenuItem(text, "Delete")
        waitForText("Are you sure you want to delete this regret?")
        compose.onNodeWithText("Delete").performClick()
        waitForText("Home")
        waitFor { ShadowToast.getTextOfLatestToast() == "This regret was deleted." }
        // The server no longer lists the regret among the user's regrets.
        assertTrue(!StubServer.request("GET", "api/users/${me.id}/regrets", me.token).toString().contains(id))
    }

    // ---- search

    @Test
    fun searchFindsRegretsAndUsersAndOpensThem() {
        val me = StubServer.signUp("searcher")
        val found = StubServer.signUp("findme$run")
        val text = "needle$run in a haystack"
        post(found, text)
        launch(me)
        compose.onNodeWithContentDescription("Search").performClick()
        // Field 0 is the search box; results are awaited, since waitFor advances the clock for
        // delayed searches.
        typeInto(0, "needle$run")
        waitForText(text)
        compose.onNodeWithText(text).performClick()
        waitForText("No comments yet.")
        // Back returns from the regret's detail page to the search screen.
        compose.onNodeWithContentDescription("Back").performClick()
        // Switches the search to the Users tab.
        compose.onNodeWithText("Users").performClick()
        typeInto(0, "findme$run")
        waitForText("@${found.username}")
        compose.onNodeWithText("@${found.username}").performClick()
        // No text field left means the search screen has been replaced by the user's profile.
        waitFor { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }
        waitForText(found.username)
    }

    private companion object {
        /**
         * Indexes of RegretItem's clickable children, as used by part(): 2 is the menu, 3 and up
         * are the action bar.
         */
        const val MENU = 2
        const val SUPPORT = 3
        const val HEART = 5
        const val REPLY = 6
        const val BOOKMARK = 7
        const val SHARE = 8
        /**
         * The drawer entry's label as it stands; tapping it opens the Bookmarks screen.
         */
        const val BOOKMARKS_DRAWER_ITEM = "Mr. Blogs"
    }
}
