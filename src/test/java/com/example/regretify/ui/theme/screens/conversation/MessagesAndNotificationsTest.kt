/*
 * Tests for the Messages tab, the chat screen and notifications, with other users played by
 * StubServer accounts and by OtherSide sockets. OtherSide opens a separate socket for an account,
 * records the texts that reach it, and waits for the server's echo after each send. Each socket it
 * opens goes into the file-level sockets list, which closeAll empties after each test, along with
 * closing the activity and the app's SocketIoManager. Most tests launch MainActivity through
 * openTab; the tests that check view model state build ChatViewModel or NotificationViewModel in
 * their own ViewModelStore, clear it at the end, and never launch the activity. waitFor pumps the
 * main looper so that the view models' main-thread work can run.
 */
package com.example.regretify.ui.theme.screens.conversation

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.isNotSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.regretify.MainActivity
import com.example.regretify.network.SocketIoManager
import com.example.regretify.testing.StubServer
import com.example.regretify.testing.TestApp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.example.regretify.viewmodel.ChatViewModel
import com.example.regretify.viewmodel.NotificationViewModel
import com.example.regretify.viewmodel.ViewModelFactory
import com.example.regretify.viewmodel.createViewModelFactory
import io.socket.client.IO
import io.socket.client.Socket
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper
import java.util.Collections
import java.util.concurrent.TimeUnit

/**
 * Every OtherSide socket is added here so that closeAll can disconnect it once the test ends.
 */
private val sockets = Collections.synchronizedList(mutableListOf<Socket>())

/** Another user's app: its own socket, and the texts of the messages it was sent or sent itself. */
private class OtherSide(val account: StubServer.Account) {
    // Filled from the socket library's event thread and read by the test thread, hence the
    // synchronized list.
    val received: MutableList<String> = Collections.synchronizedList(mutableListOf())
    // Connects in the constructor and blocks until connected, so an OtherSide can send as soon as
    // it exists.
    val socket: Socket = IO.socket(StubServer.url, IO.Options().apply {
        transports = arrayOf("websocket")
        auth = mapOf("token" to account.token)
    }).also { socket ->
        socket.on("new_message") { args -> received.add((args[0] as JSONObject).getString("text")) }
        socket.connect()
        sockets += socket
        waitFor { socket.connected() }
    }

    fun send(conversationId: String, to: StubServer.Account, text: String) {
        socket.emit("send_message", JSONObject().put("conversationId", conversationId).put("receiverId", to.id).put("text", text))
        // Because the check is only "text in received", sending a text that was already received
        // returns at once; the tests keep their texts distinct.
        waitFor { text in received } // stored once the server echoes it back
    }
}

private fun waitFor(condition: () -> Boolean) {
    // Deadline of 15 seconds of wall-clock time.
    val end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(15)
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        ShadowLooper.idleMainLooper() // lets the view models' main-thread coroutines run
        Thread.sleep(50)
    }
}

/**
 * Polls for up to 15 seconds until some composed node shows exactly this text.
 */
private fun ComposeTestRule.waitForText(text: String) =
    waitUntil(15_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/**
 * Looks up the conversation between the two accounts from a's side; the tests call it with either
 * account first and treat the id as the single conversation between the pair.
 */
private fun conversationOf(a: StubServer.Account, b: StubServer.Account): String =
    StubServer.request("GET", "api/conversations/find/${b.id}", a.token).asJsonObject["_id"].asString

/** Signs in as [me], starts the app and opens the bottom-bar tab [tab]. */
private fun ComposeTestRule.openTab(me: StubServer.Account, tab: String): ActivityScenario<MainActivity> {
    // Signs in before launch so that the app opens signed in as this account.
    TestApp.signIn(me)
    return ActivityScenario.launch(MainActivity::class.java).also {
        waitForText(tab)
        // The first of possibly several nodes with this label is clicked.
        onAllNodesWithText(tab).onFirst().performClick()
    }
}

private fun closeAll(scenario: ActivityScenario<MainActivity>?) {
    // The scenario is null when a test never launched the activity.
    scenario?.close()
    sockets.forEach { it.disconnect() }
    // Cleared so that the next test starts with an empty list.
    sockets.clear()
    SocketIoManager.disconnect()
}

/** Messages tab and chat, with the other side of each chat played by a second user over its own socket. */
@RunWith(AndroidJUnit4::class)
class ChatScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Kept so that tearDown can close the activity; it stays null in tests that never launch it.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun tearDown() = closeAll(scenario)

    private fun openMessages(me: StubServer.Account) {
        scenario = compose.openTab(me, "Messages")
    }

    @Test
    fun conversationsList_showsTheChatsUpdatesLiveAndOpensAChat() {
        val me = StubServer.signUp("me")
        val friend = OtherSide(StubServer.signUp("friend"))
        val conversation = conversationOf(me, friend.account)
        // Sent before launch, so the list shows it from its first load.
        friend.send(conversation, me, "Hello from friend")

        openMessages(me)
        compose.waitForText(friend.account.username)
        compose.waitForText("Hello from friend")

        // Sent while the list is open, so it has to arrive through the live update.
        friend.send(conversation, me, "Are you there?")
        compose.waitForText("Are you there?")

        compose.onNodeWithText(friend.account.username).performClick()
        // The placeholder of the input field, proving the chat screen is open.
        compose.waitForText("Type a message...")
        compose.waitForText("Hello from friend") // the chat's history, under the friend's name
        compose.waitForText(friend.account.username)
        compose.waitForText("Are you there?")
    }

    @Test
    fun chat_fromAFriendRow_startsTheConversationSendsAndReceivesLive() {
        val me = StubServer.signUp("me")
        val friend = OtherSide(StubServer.signUp("friend"))
        // The friend asks and me accepts, using the friendship _id from the response, so that the
        // two are friends before launch.
        val request = StubServer.request("POST", "api/friends/request/${me.id}", friend.account.token).asJsonObject
        StubServer.request("PUT", "api/friends/accept/${request["friendship"].asJsonObject["_id"].asString}", me.token)
        scenario = compose.openTab(me, "Friends")
        // The Friends label appears more than once; the node that is not selected is the list's
        // tab.
        compose.onNode(hasText("Friends") and isNotSelected()).performClick() // the friends list tab
        compose.waitForText(friend.account.username)
        compose.onNodeWithContentDescription("Message").performClick()
        compose.waitForText("No messages yet. Say hello!") // a new conversation, under the friend's name
        compose.waitForText(friend.account.username)

        compose.onNode(hasSetTextAction()).performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString("Hello friend")) }
        compose.onNodeWithContentDescription("Send").performClick()
        compose.waitForText("Hello friend")
        // Proves the message went through the server to the other user's socket, not just onto the
        // screen.
        waitFor { "Hello friend" in friend.received }

        // The conversation is looked up only now, after the chat screen has started it.
        friend.send(conversationOf(me, friend.account), me, "Nice to hear from you")
        compose.waitForText("Nice to hear from you")
        // Own messages sit at the end of the row, the other side's at the start.
        val own = compose.onNodeWithText("Hello friend").fetchSemanticsNode().boundsInRoot
        val theirs = compose.onNodeWithText("Nice to hear from you").fetchSemanticsNode().boundsInRoot
        // Own bubbles sit further right on both edges than the other side's.
        assertTrue(own.right > theirs.right && own.left > theirs.left)
    }

    @Test
    fun chat_loadsOlderPagesOnScrollingUpUntilTheFirstMessage() {
        val me = StubServer.signUp("me")
        val friend = OtherSide(StubServer.signUp("friend"))
        val conversation = conversationOf(me, friend.account)
        (1..31).forEach { friend.send(conversation, me, "msg $it") }
        openMessages(me)
        compose.waitForText(friend.account.username)
        compose.onNodeWithText(friend.account.username).performClick()
        compose.waitForText("Type a message...")
        compose.waitForText("msg 31")
        // The first page stops short of the oldest message.
        compose.onNodeWithText("msg 1").assertDoesNotExist()

        // Scrolling up reaches the oldest message of the first page, which brings the next page in above it.
        compose.waitUntil(15_000) {
            // A downward swipe scrolls toward older messages; it repeats until msg 1 has been
            // loaded.
            compose.onNode(hasScrollToIndexAction()).performTouchInput { swipeDown() }
            compose.onAllNodesWithText("msg 1").fetchSemanticsNodes().isNotEmpty()
        }
        // That was the last page: the loading row goes and the first message stays on top.
        repeat(3) { compose.onNode(hasScrollToIndexAction()).performTouchInput { swipeDown() } }
        // No indeterminate progress row may be left once the last page is in.
        compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).assertCountEquals(0)
        compose.onNodeWithText("msg 1").assertIsDisplayed()
        compose.onNodeWithText("msg 2").assertIsDisplayed()
    }

    @Test
    fun chat_showsAServerMessageErrorAndClearsIt() {
        val me = StubServer.signUp("me")
        val friend = StubServer.signUp("friend")
        val stranger = StubServer.signUp("stranger")
        TestApp.signIn(me)
        // A chat whose recipient is not the conversation's other participant: the server refuses the message.
        val store = ViewModelStore()
        // The recipient is a third account that is not in the conversation between me and friend,
        // so the server must refuse the message.
        val factory = createViewModelFactory(TestApp.app, mapOf("recipientId" to stranger.id, "conversationId" to conversationOf(me, friend)))
        val viewModel = ViewModelProvider(store, factory)[ChatViewModel::class.java]
        // Sends only after the socket is up, the conversation is known and history has loaded, so
        // the message is not sent before the chat is ready.
        waitFor { SocketIoManager.isConnected() && viewModel.uiState.value.conversationId != null && !viewModel.uiState.value.isLoadingHistory }
        viewModel.onInputTextChanged("Hello?")
        viewModel.sendMessage()

        waitFor { viewModel.uiState.value.error != null }
        // The server's error text reaches the state unchanged.
        assertEquals("receiverId is not the other participant", viewModel.uiState.value.error)
        viewModel.clearError()
        assertNull(viewModel.uiState.value.error)
        // Clearing the store ends the view model before the test ends.
        store.clear()
    }
}

/** Notifications tab and the unread badge, with the notifications caused by other users through the stub server. */
@RunWith(AndroidJUnit4::class)
class NotificationScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun tearDown() = closeAll(scenario)

    private fun befriendRequest(from: StubServer.Account, to: StubServer.Account) =
        StubServer.request("POST", "api/friends/request/${to.id}", from.token)

    /**
     * The text a friend request notification shows on screen.
     */
    private fun requestText(from: StubServer.Account) = "${from.username} sent you a friend request"

    private fun unreadCount(of: StubServer.Account) =
        StubServer.request("GET", "api/notifications/unread-count", of.token).asJsonObject["unreadCount"].asInt

    @Test
    fun notifications_listInPages_tapMarksReadAndOpensTheChat() {
        val me = StubServer.signUp("me")
        // 15 friend requests plus the ping below make 16 notifications.
        val fans = (1..15).map { StubServer.signUp("fan") }
        fans.forEach { befriendRequest(it, me) }
        val friend = OtherSide(StubServer.signUp("friend"))
        friend.send(conversationOf(friend.account, me), me, "ping")
        // 16 notifications: page 1 holds the 15 newest, the first friend request is on page 2.

        scenario = compose.openTab(me, "Notifications")
        compose.waitForText("${friend.account.username}: ping")
        // The oldest notification is not on the first page.
        compose.onNodeWithText(requestText(fans[0])).assertDoesNotExist()
        compose.waitUntil(15_000) { // scrolling down to the end brings page 2 in
            // An upward swipe scrolls the list down; it repeats until page 2 has loaded.
            compose.onNode(hasScrollToIndexAction()).performTouchInput { swipeUp() }
            compose.onAllNodesWithText(requestText(fans[0])).fetchSemanticsNodes().isNotEmpty()
        }

        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        compose.onNodeWithText("${friend.account.username}: ping").performClick()
        compose.waitForText("ping") // the chat with the friend
        compose.waitForText(friend.account.username)
        // Tapping the ping notification marks it read on the server, so the unread count drops
        // from 16 to 15.
        waitFor { unreadCount(me) == 15 }
    }

    @Test
    fun notifications_syncFetchesWhatTheLiveFeedMissed_andMarkAllReadsThemAll() {
        val me = StubServer.signUp("me")
        val first = StubServer.signUp("first")
        befriendRequest(first, me)
        scenario = compose.openTab(me, "Notifications")
        compose.waitForText(requestText(first))

        // Requests made after this point can only reach the screen through the Sync button's
        // fetch.
        SocketIoManager.disconnect() // the live feed stops
        val second = StubServer.signUp("second")
        befriendRequest(second, me)
        compose.onNodeWithContentDescription("Sync Notifications").performClick()
        compose.waitForText(requestText(second))

        compose.onNodeWithContentDescription("Mark All as Read").performClick()
        waitFor { unreadCount(me) == 0 }
        // Once nothing is unread, the Mark All as Read button turns disabled.
        waitFor { compose.onAllNodes(hasContentDescription("Mark All as Read") and isNotEnabled()).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * The bottom bar's badge shows this count; NavigationBarItem clears its icon's semantics, so the count
     * is read from the shared ViewModel, built as MainAppScaffold builds it.
     */
    @Test
    fun unreadCount_risesOnALiveNotificationAndFallsWhenItIsRead() {
        val me = StubServer.signUp("me")
        val first = StubServer.signUp("first")
        val second = StubServer.signUp("second")
        befriendRequest(first, me)
        TestApp.signIn(me)
        // No activity is launched here, so the socket is connected by hand for the live
        // notification to arrive.
        TestApp.app.socketIoManager.connect()
        val store = ViewModelStore()
        val notes = ViewModelProvider(store, ViewModelFactory(TestApp.app))[NotificationViewModel::class.java]
        // Waits for the live connection and for the first request to load as one unread
        // notification.
        waitFor { SocketIoManager.isConnected() && notes.uiState.value.notifications.size == 1 && notes.uiState.value.unreadCount == 1 }

        befriendRequest(second, me)
        waitFor { notes.uiState.value.unreadCount == 2 }
        notes.markAsRead(notes.uiState.value.notifications.first { it.text == requestText(second) })
        // Checked without waiting: the count drops in the state at once, before the server
        // confirms.
        assertEquals(1, notes.uiState.value.unreadCount)
        // The server's count follows once the read request has gone through.
        waitFor { unreadCount(me) == 1 }
        store.clear()
    }

    @Test
    fun markAll_withNothingUnread_isOff() {
        val me = StubServer.signUp("me")
        val other = StubServer.signUp("other")
        befriendRequest(other, me)
        // Everything is marked read before launch, so the screen opens with no unread
        // notification.
        StubServer.request("PUT", "api/notifications/read-all", me.token)

        scenario = compose.openTab(me, "Notifications")
        compose.waitForText(requestText(other))
        compose.onNodeWithContentDescription("Mark All as Read").assertIsNotEnabled()
    }
}
