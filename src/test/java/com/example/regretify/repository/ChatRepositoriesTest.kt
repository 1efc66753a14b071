/*
 * Tests conversation and group chat repositories, whose messages go out through SocketIoManager
 * and are read back over REST, along with the online user list and the socket's change of user at
 * logout. Each test signs users up on StubServer, signs one in through TestApp and connects the
 * socket, which is disconnected again after every test. Listeners on the socket's flows are
 * started before the action that triggers them. Polling with a ten-second limit bridges the gap
 * between a socket send and the REST view.
 */
package com.example.regretify.repository

import com.example.regretify.network.SocketIoManager
import com.example.regretify.testing.StubServer
import com.example.regretify.testing.TestApp
import com.example.regretify.utils.ResultWrapper
import io.socket.client.IO
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Collections

/** ConversationRepository and GroupMessageRepository, whose messages are sent over the socket, and the socket's user switch. */
@RunWith(RobolectricTestRunner::class)
class ChatRepositoriesTest {
    private val app get() = TestApp.app

    /**
     * Blocks until the socket reports connected, so later sends and joins do not start before the
     * connection is up.
     */
    private fun connectSocket() {
        SocketIoManager.connect()
        waitUntil { SocketIoManager.isConnected() }
    }

    /**
     * Polls every 50 ms. After 10 seconds, check throws an IllegalStateException with "timed out",
     * failing the test.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(50) }
    }

    /**
     * Runs after every test so the next test starts without an open socket.
     */
    @After
    fun closeSocket() = SocketIoManager.disconnect()

    @Test
    fun conversationMessagesAndPreviews() = runBlocking {
        val alice = StubServer.signUp("alice")
        val bob = StubServer.signUp("bob")
        TestApp.signIn(alice)
        val conversations = app.conversationRepository
        val conversationId = (conversations.findOrCreateConversation(bob.id) as ResultWrapper.Success).data
        connectSocket()
        // Starting undispatched makes first() subscribe before sendMessage runs, so an emission
        // that arrives quickly is not missed.
        val received = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(10_000) { SocketIoManager.newMessageFlow.first() } }
        SocketIoManager.sendMessage(bob.id, "Hello Bob", conversationId)
        assertEquals("Hello Bob", received.await().text)

        val message = (conversations.getMessages(conversationId, 1, 30) as ResultWrapper.Success).data.single()
        // Read back over REST as Alice, the message must count as sent by the current user.
        assertEquals("Hello Bob" to true, message.text to message.isSentByCurrentUser)
        val preview = (conversations.getConversations() as ResultWrapper.Success).data.single()
        assertEquals(bob.username to "You", preview.otherParticipantName to preview.lastMessageSenderName)

        // Switching the signed-in user to Bob reads the same conversation from his side: nothing
        // is his, and the last sender shows Alice's name instead of "You".
        TestApp.signIn(bob)
        assertTrue((conversations.getMessages(conversationId, 1, 30) as ResultWrapper.Success).data.none { it.isSentByCurrentUser })
        assertEquals(alice.username, (conversations.getConversations() as ResultWrapper.Success).data.single().lastMessageSenderName)
    }

    @Test
    fun groupMessagesKeepTheServerIdOnBothPaths() = runBlocking {
        TestApp.signIn(StubServer.signUp("member"))
        val communityId = (app.communityRepository.createCommunity("Chat ${System.nanoTime()}", "d", "open") as ResultWrapper.Success).data.id
        connectSocket()
        SocketIoManager.joinCommunityChat(communityId)
        val live = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(10_000) { SocketIoManager.newGroupMessageFlow.first() } }
        SocketIoManager.sendGroupMessage(communityId, "One")
        SocketIoManager.sendGroupMessage(communityId, "Two")
        val fromSocket = live.await()

        // The REST view may lag the socket sends, so this polls until both messages are stored.
        // runBlocking is needed because the condition is not a suspending function.
        waitUntil { runBlocking { (app.groupMessageRepository.getGroupMessages(communityId, 1, 50) as ResultWrapper.Success).data.first.size == 2 } }
        val (messages, hasMore) = (app.groupMessageRepository.getGroupMessages(communityId, 1, 50) as ResultWrapper.Success).data
        // Two messages of one sender stay distinct, and the socket copy has the same key as the REST one.
        assertEquals(2, messages.map { it.pseudoId }.distinct().size)
        assertEquals(fromSocket.text, messages.single { it.pseudoId == fromSocket.pseudoId }.text)
        assertTrue(messages.all { it.isSentByCurrentUser })
        // Two messages against a page size of 50 must leave no further page.
        assertFalse(hasMore)
    }

    @Test
    fun onlineUsersListAnotherSocketWhileItIsConnected() = runBlocking {
        val me = StubServer.signUp("online")
        val other = StubServer.signUp("visitor")
        TestApp.signIn(me)
        val lists = Collections.synchronizedList(mutableListOf<List<String>>())
        // Collecting on the IO dispatcher, started undispatched, records every online list from
        // before the connect onward. The lists are synchronized because the collector and the
        // polling read them from different threads.
        val collector = launch(Dispatchers.IO, CoroutineStart.UNDISPATCHED) { SocketIoManager.onlineUsersFlow.collect { lists += it } }
        connectSocket()
        // A second raw socket authenticated with the other user's token makes that user appear
        // online.
        val socket = IO.socket(StubServer.url, IO.Options().apply {
            transports = arrayOf("websocket")
            auth = mapOf("token" to other.token)
        })
        socket.connect()
        waitUntil { lists.lastOrNull()?.containsAll(listOf(me.id, other.id)) == true }
        socket.disconnect()
        // last() cannot fail here, because the previous wait already saw a non-empty list.
        waitUntil { lists.last().let { me.id in it && other.id !in it } }
        collector.cancel()
    }

    @Test
    fun logoutClosesTheSocketSoTheNextUserGetsTheirOwn() = runBlocking {
        val first = StubServer.signUp("first")
        val next = StubServer.signUp("next")
        TestApp.signIn(first)
        connectSocket()
        // Logging out must close the shared socket, so the next connect is made as the next user.
        app.authRepository.logout()
        waitUntil { !SocketIoManager.isConnected() }

        TestApp.signIn(next)
        SocketIoManager.connect()
        waitUntil { SocketIoManager.isConnected() }
        val notification = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(10_000) { SocketIoManager.newNotificationFlow.first() } }
        // A friend request from the first user to the next one must reach the next user's socket
        // as a notification.
        StubServer.request("POST", "api/friends/request/${next.id}", first.token)
        assertEquals(next.id, notification.await().recipientId)
        // REST and socket both reached the server named by regretify.serverUrl.
        assertEquals(StubServer.url + "/", app.retrofit.baseUrl().toString())
    }
}
