/*
 * Drives MainActivity through the Communities list, search, creation, joining, admin requests and
 * group chat under Robolectric, with every other user acting through StubServer HTTP calls or a
 * socket of its own. Before each test, signIn makes two fresh accounts and signs in as me. Each
 * test then seeds data through call, launches the app with openCommunities and closes it through
 * use. waitFor is the only wait: it pumps the main looper until a condition holds, and the other
 * helpers (waitForText, waitForRow, waitForGone) build on it.
 */
package com.example.regretify.ui.theme.screens.community

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ActivityScenario
import com.example.regretify.MainActivity
import com.example.regretify.network.SocketIoManager
import com.example.regretify.testing.StubServer
import com.example.regretify.testing.TestApp
import io.socket.client.IO
import io.socket.client.Socket
import org.json.JSONObject
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** Communities and their group chat, each job from its screen on MainActivity, with other users acting through the stub server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class CommunityScreensTest {
    /**
     * An empty rule, because each test launches MainActivity itself through ActivityScenario
     * rather than having the rule start an activity.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Set anew before each test; community names are built from these usernames.
     */
    private lateinit var me: StubServer.Account
    private lateinit var other: StubServer.Account

    @Before
    fun signIn() {
        // SocketIoManager is used statically, so its state outlives a single test; it is
        // disconnected before the new accounts are made and me is signed in.
        SocketIoManager.disconnect()
        me = StubServer.signUp("me")
        other = StubServer.signUp("other")
        // Must run before ActivityScenario.launch so that the app starts already signed in.
        TestApp.signIn(me)
    }

    /** Runs the main looper, its clock advancing (debounce, delays), until [done] holds. */
    private fun waitFor(what: String, done: () -> Boolean) {
        // Wall-clock deadline of 20 seconds, measured apart from Robolectric's paused clock.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            // On timeout the whole semantics tree, at unlimited depth, goes into the failure
            // message.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what in " + rule.onAllNodes(isRoot()).printToString(Int.MAX_VALUE) }
            // Each round moves the looper clock on by 100 ms so that timers and debounced work
            // come due, then sleeps 20 ms of real time so that network and socket threads can
            // deliver their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /**
     * Matches a node whose text equals the given text exactly, and sees only composed nodes, so
     * list rows scrolled out of view do not count.
     */
    private fun shows(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    private fun waitForText(text: String) = waitFor(text) { shows(text) }
    /** Scrolls the list to a row with [text] once it is there. */
    private fun waitForRow(text: String) = waitFor(text) {
        // performScrollToNode throws while no item matches, or while the scrollable node is
        // missing or not unique; runCatching turns each of these into another round of waiting.
        runCatching { rule.onNode(hasScrollAction()).performScrollToNode(hasText(text)) }.isSuccess
    }
    private fun waitForGone(text: String) = waitFor("$text to go") { !shows(text) }
    /**
     * Takes the first match; performScrollTo fails when the node has no scrollable parent, so that
     * failure is ignored before the click.
     */
    private fun tap(text: String) = rule.onAllNodesWithText(text).onFirst().apply { runCatching { performScrollTo() } }.performClick()
    /**
     * SetText replaces the field's whole content, so typing again into a field overwrites it
     * rather than appending.
     */
    private fun SemanticsNodeInteraction.type(text: String) =
        performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(text)) }

    /**
     * Returns the server's parsed JSON response; body is sent only when given.
     */
    private fun call(method: String, path: String, who: StubServer.Account, body: Any? = null) =
        StubServer.request(method, path, who.token, body)

    private fun newCommunity(who: StubServer.Account, name: String, joinType: String) =
        call("POST", "api/communities", who, mapOf("name" to name, "description" to "About $name", "joinType" to joinType))
            .asJsonObject["_id"].asString

    /**
     * Read with the admin's token; each element is one pending request, carrying a membershipId
     * and a user object.
     */
    private fun requestsOf(communityId: String, admin: StubServer.Account) =
        call("GET", "api/communities/$communityId/admin/requests", admin).asJsonArray.map { it.asJsonObject }

    /** Starts the app and opens Communities from the Feed's drawer. */
    private fun openCommunities(): ActivityScenario<MainActivity> {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        waitForText("Feed")
        rule.onNodeWithContentDescription("Profile").performClick()
        waitForText("Communities")
        tap("Communities")
        waitForText("My Communities")
        return scenario
    }

    /**
     * Scrolls to the first item before the swipe, because the swipe-down refresh is tested from
     * the top of the list.
     */
    private fun pullToRefresh() = rule.onNode(hasScrollAction()).performScrollToIndex(0).performTouchInput { swipeDown() }

    /** A socket of [who]'s own, as a second device would hold. */
    private fun socketOf(who: StubServer.Account): Socket = IO.socket(StubServer.url, IO.Options().apply {
        // A second connection for this account, kept apart from the app's SocketIoManager; the
        // caller must disconnect it.
        auth = mapOf("token" to who.token)
        transports = arrayOf("websocket")
    }).also { socket ->
        socket.connect()
        // Blocks until the handshake is done, so messages emitted right after are not sent before
        // the connection exists.
        waitFor("socket of ${who.username}") { socket.connected() }
    }

    @Test
    fun listShowsMineDiscoverRefreshAndSearch() {
        val mine = "Mine ${me.username}"
        val theirs = "Theirs ${other.username}"
        // Both communities exist before launch, so the first load of the list already has them.
        newCommunity(me, mine, "open")
        newCommunity(other, theirs, "request")
        openCommunities().use {
            waitForRow(mine)
            waitForRow(theirs) // under Discover
            val later = "Later ${me.username}"
            // Made after the list has loaded, so this row can only arrive through the refresh.
            newCommunity(me, later, "open")
            pullToRefresh()
            waitForRow(later)

            // One character is under the minimum: no search is made.
            val search = rule.onNode(hasSetTextAction())
            search.type("T")
            // 1.5 s of looper time, enough for a debounced search to have fired if one were going
            // to.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
            waitForText("No communities found.")
            check(!shows(theirs)) { "a one-character query searched" }

            // The query is the name cut after the username's first 8 characters, so unless the
            // username is 8 characters or fewer the row is found by a partial match.
            search.type("Theirs ${other.username.take(8)}")
            waitForText("Search Results")
            waitForRow(theirs)
            tap(theirs)
            // The button reads Request to Join because this community was made with joinType
            // request.
            waitForText("Request to Join")
            waitForText("About $theirs")
        }
    }

    @Test
    fun createShowsErrorsThenOpensTheNewCommunityAndTheListHasIt() {
        val taken = "Taken ${other.username}"
        newCommunity(other, taken, "open")
        openCommunities().use {
            rule.onNodeWithContentDescription("Create Community").performClick()
            waitForText("Create")
            tap("Create")
            waitForText("Name and description cannot be empty.")

            // The field is found by its label; the name is one already held by another user's
            // community, so the server refuses it.
            rule.onNodeWithText("Name").type(taken)
            rule.onNodeWithText("Description").type("Night owls")
            tap("Create")
            waitForText("A community with this name already exists")

            val name = "Owls ${me.username}"
            // Only the name is replaced; the description typed earlier stays.
            rule.onNodeWithText("Name").type(name)
            tap("Request: admins approve members")
            tap("Create")
            waitForText("You are Admin")
            waitForText(name)
            // The new community's join type, shown on its page.
            waitForText("Request")

            rule.onNodeWithContentDescription("Back").performClick()
            waitForText("My Communities")
            // The list must hold the new community once the user returns to it.
            waitForRow(name)
        }
    }

    @Test
    fun joinAndLeaveAnOpenCommunityAndRequestOneThatAsks() {
        val open = "Open ${other.username}"
        val asks = "Asks ${other.username}"
        newCommunity(other, open, "open")
        val asksId = newCommunity(other, asks, "request")
        openCommunities().use {
            waitForRow(open)
            tap(open)
            waitForText("Join")
            tap("Join")
            // After joining an open community, the button turns into Leave at once, with no
            // approval step.
            waitForText("Leave")
            tap("Members")
            waitForText(me.username)
            waitForText(other.username)
            tap("Leave")
            waitForText("Join")

            rule.onNodeWithContentDescription("Back").performClick()
            waitForRow(asks)
            tap(asks)
            waitForText("Request to Join")
            tap("Request to Join")
            waitForText("Requested")
            // Still shown as requested when the page is loaded again.
            rule.onNodeWithContentDescription("Back").performClick()
            // Waiting for the text to go proves the detail screen has closed, so the Requested
            // seen afterwards comes from a fresh load.
            waitForGone("Requested")
            waitForRow(asks)
            tap(asks)
            waitForText("Requested")

            // single() fails unless exactly one request is pending.
            val request = requestsOf(asksId, other).single()
            // PUT on the request approves it, using the admin's token; the refresh then has to
            // show membership without reopening the page.
            call("PUT", "api/communities/$asksId/admin/requests/${request["membershipId"].asString}", other)
            pullToRefresh()
            waitForText("Leave")
        }
    }

    @Test
    fun adminApprovesAndRejectsRequestsAndOpensAMember() {
        val third = StubServer.signUp("third")
        val name = "Club ${me.username}"
        val id = newCommunity(me, name, "request")
        // Both users ask to join through the API before launch, so their requests are there on the
        // first load.
        call("POST", "api/communities/$id/membership", other)
        call("POST", "api/communities/$id/membership", third)
        openCommunities().use {
            waitForRow(name)
            tap(name)
            waitForText("You are Admin")
            tap("Requests")
            waitForText(other.username)
            waitForText(third.username)
            // Rows follow the server's order; approve the other user's, reject the third's.
            val approveIndex = requestsOf(id, me).indexOfFirst { it["user"].asJsonObject["username"].asString == other.username }
            // Indexes the Approve buttons by the server's order, which holds only while the screen
            // lists requests in that same order.
            rule.onAllNodesWithText("Approve")[approveIndex].performClick()
            waitForGone(other.username)
            waitForText(third.username) // the list is shown again after its reload
            // Only the third user's row is left, so the first Reject belongs to it.
            tap("Reject")
            waitForText("No pending requests.")
            // Checks the server as well as the screen.
            check(requestsOf(id, me).isEmpty())

            tap("Members")
            waitForText(other.username)
            check(!shows(third.username)) { "a rejected user is a member" }
            tap(other.username)
            // Tapping a member opens a screen that offers Send Request.
            waitForText("Send Request")
        }
    }

    @Test
    fun nonMemberSeesThePromptAndARejectedRequestCanBeMadeAgain() {
        val name = "Closed ${other.username}"
        val id = newCommunity(other, name, "request")
        openCommunities().use {
            waitForRow(name)
            tap(name)
            waitForText("Request to Join")
            tap("Members")
            waitForText("Join this community to see its members.")
            // The prompt stands in for the member list, and even the admin's name must not show.
            check(!shows(other.username)) { "members shown to a non-member" }

            tap("Request to Join")
            waitForText("Requested")
            val request = requestsOf(id, other).single()
            // DELETE on the request rejects it; after the refresh the button must be back so that
            // the user can ask again.
            call("DELETE", "api/communities/$id/admin/requests/${request["membershipId"].asString}", other)
            pullToRefresh()
            waitForText("Request to Join")
        }
    }

    @Test
    fun groupChatShowsHistoryOlderPagesSendsAndReceivesLive() {
        val name = "Chat ${me.username}"
        val id = newCommunity(me, name, "open")
        call("POST", "api/communities/$id/membership", other)
        val theirSocket = socketOf(other)
        try {
            (1..31).forEach { theirSocket.emit("send_group_message", JSONObject(mapOf("communityId" to id, "text" to "m$it"))) }
            waitFor("history stored") {
                // With limit=1, totalPages counts the stored messages, so 31 means every emit has
                // been saved before the app opens.
                call("GET", "api/communities/$id/messages?page=1&limit=1", me).asJsonObject["totalPages"].asInt == 31
            }
            openCommunities().use {
                waitForRow(name)
                tap(name)
                waitForText("Open Group Chat")
                tap("Open Group Chat")
                waitForText("m31")

                // Scrolls to the oldest loaded message; the first page should run from m2 to m31,
                // the 30 newest.
                rule.onNode(hasScrollAction()).performScrollToIndex(0)
                waitForText("m2")
                check(!shows("m1")) { "first page held more than 30" }
                tap("Load older messages")
                waitForText("m1")
                // The button goes once no older page is left.
                waitForGone("Load older messages")

                rule.onNodeWithText("Message").type("hello from me")
                rule.onNodeWithContentDescription("Send").performClick()
                waitForText("hello from me")
                theirSocket.emit("send_group_message", JSONObject(mapOf("communityId" to id, "text" to "live from them")))
                waitForText("live from them")
                // Others' messages carry the sender's avatar; own ones don't.
                fun avatars(of: StubServer.Account) = rule.onAllNodes(hasContentDescription("${of.username}'s avatar")).fetchSemanticsNodes().size
                // Counts nodes by each user's avatar description: none for me, at least one for
                // the other user.
                check(avatars(me) == 0 && avatars(other) > 0) { "own messages not told apart" }
                tap(other.username)
                waitForText("Send Request")
            }
        } finally {
            // Runs even when an assertion fails, so that the second connection never outlives the
            // test.
            theirSocket.disconnect()
        }
    }
}
