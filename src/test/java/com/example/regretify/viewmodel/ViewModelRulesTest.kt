/*
 * Checks ViewModel behaviour without any UI, under Robolectric and against the stub server. Most
 * ViewModels come from the app's createViewModelFactory with a map of named parameters, while the
 * search tests build theirs by hand around a HeldSearch that holds one query. Tests call public
 * methods and then poll StateFlows through until, which advances the main looper's clock each
 * round so posted and delayed work runs. All ViewModels share one ViewModelStore that is cleared
 * after each test, and the socket singleton is disconnected before each test. emitAs opens a
 * separate socket as another account to produce live events.
 */
package com.example.regretify.viewmodel

import android.os.Looper
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.example.regretify.models.domain.FriendshipStatus
import com.example.regretify.models.domain.RegretFeedItem
import com.example.regretify.network.SocketIoManager
import com.example.regretify.repository.SearchRepository
import com.example.regretify.testing.StubServer
import com.example.regretify.testing.TestApp
import com.google.gson.JsonObject
import io.socket.client.IO
import io.socket.client.Socket
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

/** The rules the ViewModels hold, each ViewModel built by the app's factory against the stub server. */
@RunWith(RobolectricTestRunner::class)
class ViewModelRulesTest {
    /**
     * Holds every ViewModel a test makes; clearing it after the test runs each one's onCleared.
     */
    private val store = ViewModelStore()
    /**
     * Counts up so every ViewModel gets its own key; reusing a key for the same class would return
     * the cached instance.
     */
    private var keys = 0

    /**
     * A socket left connected by an earlier test is closed before each test.
     */
    @Before fun noSocketFromEarlierTests() = SocketIoManager.disconnect()

    @After fun clearViewModels() = store.clear()

    /**
     * The named parameters become a map that the app's factory reads when it builds T.
     */
    private inline fun <reified T : ViewModel> vm(vararg params: Pair<String, Any?>): T =
        ViewModelProvider(store, createViewModelFactory(TestApp.app, mapOf(*params)))["vm${keys++}", T::class.java]

    /** Runs the main looper (advancing its clock) until [done] holds. */
    private fun waitUntil(what: () -> String = { "condition" }, done: () -> Boolean) {
        // The deadline is 15 seconds of wall time, checked after each round.
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            // idleFor moves the looper's clock forward 100 ms, so delayed posts fire as well as
            // pending ones.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            // Throws IllegalStateException with the description once the deadline passes.
            check(System.currentTimeMillis() < end) { "timed out waiting for ${what()}" }
            // The real sleep gives background threads time to answer before the next round.
            Thread.sleep(20)
        }
    }

    /** Keeps a ViewModel built by hand in the store, so that it is cleared after the test. */
    private fun <T : ViewModel> keep(model: T): T = ViewModelProvider(store, object : ViewModelProvider.Factory {
        // Ignores the requested class and returns the given model, so the fresh key below stores
        // it and store.clear clears it.
        @Suppress("UNCHECKED_CAST") override fun <V : ViewModel> create(modelClass: Class<V>) = model as V
    })["vm${keys++}", model::class.java]

    /** Lets the main looper run for a second, for what must not happen. */
    private fun idleASecond() = repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20) }

    /** The app's search, each search for [slow] answered only once [release] completes: a search slower than the next. */
    private class HeldSearch(private val slow: String, private val real: SearchRepository = TestApp.app.searchRepository) : SearchRepository by real {
        /**
         * Completing release lets every held call return at once.
         */
        val release = CompletableDeferred<Unit>()
        /**
         * Counts how many calls for the slow query are suspended; a wait on it shows the ViewModel
         * has started those searches.
         */
        val holding = AtomicInteger()
        /**
         * The real result is fetched first; only for the slow query does the call then count
         * itself and suspend until release, so it returns after newer searches.
         */
        private suspend fun <R> held(query: String, result: R): R = result.also { if (query == slow) { holding.incrementAndGet(); release.await() } }
        override suspend fun searchUsers(query: String) = held(query, real.searchUsers(query))
        override suspend fun searchRegrets(query: String) = held(query, real.searchRegrets(query))
        override suspend fun searchCommunities(query: String) = held(query, real.searchCommunities(query))
    }

    private fun <S> StateFlow<S>.until(done: (S) -> Boolean): S {
        // The message carries the last state seen, which helps when the wait times out.
        waitUntil({ "state, last: $value" }) { done(value) }
        return value
    }

    private fun signedIn(prefix: String) = StubServer.signUp(prefix).also { TestApp.signIn(it) }

    private fun post(path: String, who: StubServer.Account, body: Any? = null) =
        StubServer.request("POST", path, who.token, body).asJsonObject

    private fun get(path: String, who: StubServer.Account) = StubServer.request("GET", path, who.token)

    private fun newRegret(who: StubServer.Account, text: String) = post("api/regrets", who, mapOf("text" to text))["_id"].asString

    /**
     * A missing key and a JSON null both count as null.
     */
    private fun JsonObject.isNull(key: String) = get(key)?.isJsonNull ?: true

    /** Acts as [who] over a socket of its own: emits each payload, then waits for [stored] before leaving. */
    private fun emitAs(who: StubServer.Account, event: String, payloads: List<Map<String, String>>, stored: () -> Boolean) {
        // A socket of its own, authorised with [who]'s token and limited to the websocket
        // transport, stays apart from the app's singleton.
        val socket = IO.socket(StubServer.url, IO.Options().apply {
            auth = mapOf("token" to who.token)
            transports = arrayOf("websocket")
        })
        socket.connect()
        try {
            // Emitting before the connection is up could lose payloads, so it waits for connected
            // first.
            waitUntil({ "socket of ${who.username}" }) { socket.connected() }
            payloads.forEach { socket.emit(event, JSONObject(it)) }
            waitUntil({ "$event stored" }, stored)
        } finally {
            socket.disconnect()
        }
    }

    @Test
    fun startupCheckAndRegister() {
        val taken = StubServer.signUp("taken")
        val auth = vm<AuthViewModel>()
        // The startup check must finish with no stored session.
        val start = auth.screenState.until { it.checkStatusComplete && !it.isLoading }
        assertNull(start.loggedInUser)
        assertFalse(start.isLoginSuccess)

        // The username is taken but the email differs, so registering must fail with an error.
        auth.onUsernameChange(taken.username)
        auth.onEmailChange("other_${taken.email}")
        auth.onPasswordChange("secret123")
        auth.register()
        val refused = auth.screenState.until { !it.isLoading }
        assertNotNull(refused.error)
        assertFalse(refused.isLoginSuccess)

        // Only the username changes; email and password remain from the calls above.
        val username = "new_${taken.username}"
        auth.onUsernameChange(username)
        auth.register()
        val registered = auth.screenState.until { !it.isLoading }
        assertTrue(registered.isLoginSuccess)
        assertNull(registered.error)
        assertEquals(username, registered.loggedInUser?.username)

        // The next start finds the stored session.
        val restarted = vm<AuthViewModel>().screenState.until { it.checkStatusComplete && !it.isLoading }
        assertEquals(registered.loggedInUser?.id, restarted.loggedInUser?.id)
        assertTrue(restarted.isLoginSuccess)
    }

    @Test
    fun commentsAndRepliesAreSentOnceAndFormATree() {
        val author = signedIn("poster")
        val regretId = newRegret(author, "I never learned to swim")
        val detail = vm<RegretDetailViewModel>("regretId" to regretId)
        // The regret and its comments must be loaded before posting.
        detail.uiState.until { it.regret != null && !it.isLoadingComments }

        // Empty input fails at once: the error is set with no wait, and nothing is marked as
        // posting.
        detail.postCommentOrReply()
        assertEquals("Comment cannot be empty.", detail.uiState.value.postCommentError)
        assertFalse(detail.uiState.value.isPostingComment)

        // The surrounding spaces are trimmed, as the posted text below shows.
        detail.onCommentInputChange("  Start now  ")
        detail.postCommentOrReply()
        detail.postCommentOrReply() // a second tap while the first is on its way: the count at the end shows it sent nothing
        val posted = detail.uiState.until { !it.isPostingComment && it.comments.isNotEmpty() && !it.isLoadingComments }
        assertEquals("", posted.commentInputText)
        val comment = posted.comments.single()
        assertEquals("Start now", comment.text)

        // startReplying aims the next post at the comment; after the reply, replyingToComment must
        // be null again.
        detail.startReplying(comment)
        detail.onReplyInputChange("Thanks")
        detail.postCommentOrReply()
        val replied = detail.uiState.until { !it.isPostingReply && it.structuredComments.singleOrNull()?.replies?.size == 1 }
        assertNull(replied.replyingToComment)
        // The reply nests under its comment, at depth 1 below the comment's 0.
        assertEquals(0, replied.structuredComments[0].depth)
        assertEquals(1, replied.structuredComments[0].replies[0].depth)
        // Two comments on the server: the comment and the reply.
        assertEquals(2, get("api/comments/$regretId", author).asJsonArray.size())
    }

    @Test
    fun detailKeepsItsLoadErrorWhenTheCommentsReload() {
        signedIn("reader")
        // The test expects this regret to fail to load.
        val detail = vm<RegretDetailViewModel>("regretId" to "ffffffffffffffffffffffff")
        detail.uiState.until { it.error != null && !it.isLoadingRegret && !it.isLoadingComments }
        // The socket must be up before reconnecting, so that connect reports the open connection.
        waitUntil({ "socket" }) { SocketIoManager.isConnected() }
        SocketIoManager.connect() // reports the open connection again, and the comments reload
        idleASecond()
        // The load error must remain after the comments reload.
        assertTrue(detail.uiState.value.error!!.startsWith("Failed to load regret"))
    }

    @Test
    fun detailNoticesItsRegretWasDeleted() {
        val author = StubServer.signUp("author")
        val regretId = newRegret(author, "Deleted soon")
        signedIn("reader")
        val detail = vm<RegretDetailViewModel>("regretId" to regretId)
        detail.uiState.until { it.regret != null }
        waitUntil({ "socket" }) { SocketIoManager.isConnected() }

        // The author deletes the regret over the API; the reader's ViewModel must flag it as
        // deleted.
        StubServer.request("DELETE", "api/regrets/$regretId", author.token)
        assertTrue(detail.uiState.until { it.regretDeleted }.regretDeleted)
    }

    @Test
    fun feedRevertsAReactionTheServerRefuses() {
        val me = signedIn("feeder")
        val regretId = newRegret(me, "Sold my bike")
        val feed = vm<FeedViewModel>()
        // Reads the regret as the feed currently shows it.
        fun shown() = feed.feedState.value.displayItems.filterIsInstance<RegretFeedItem>().first { it.regret.id == regretId }.regret
        feed.feedState.until { s -> !s.isLoading && s.displayItems.any { it is RegretFeedItem && it.regret.id == regretId } }

        feed.toggleReaction(regretId, "shrug")
        // The reaction shows at once, before the server answers.
        assertEquals("shrug", shown().currentUserReactionType)
        // The server refuses the reaction, which sets the error and puts the reaction back to
        // none.
        val refused = feed.feedState.until { it.error != null }
        assertTrue(refused.error!!.startsWith("Reacting failed"))
        assertNull(shown().currentUserReactionType)
        // clearError empties the error at once.
        feed.clearError()
        assertNull(feed.feedState.value.error)
    }

    @Test
    fun ownProfileThatFailsToLoadEndsEveryLoading() {
        TestApp.signIn(StubServer.signUp("expired").copy(token = "expired")) // the server refuses the profile
        val failed = vm<ProfileViewModel>().uiState.until { !it.isLoadingProfile }
        assertTrue(failed.error!!.startsWith("Failed to load profile"))
        // The failed profile must leave none of the other loadings running.
        assertFalse(failed.isLoadingRegrets || failed.isLoadingReactions || failed.isLoadingBookmarks)
    }

    @Test
    fun editProfileSendsOnlyWhatTheUserChanged() {
        val me = signedIn("editor")
        val edit = vm<EditProfileViewModel>()
        val loaded = edit.uiState.until { !it.isLoadingInitial }
        assertEquals(me.username, loaded.nameInput) // a blank name is prefilled with the username

        // An untouched form reports success at once, with no wait, and the server keeps its name
        // null.
        edit.updateProfile() // untouched form: nothing is sent
        assertTrue(edit.uiState.value.updateSuccess)
        assertTrue(get("api/users/profile", me).asJsonObject.isNull("name"))

        // Resetting the flag lets the wait below see the new success, not the old one.
        edit.consumeSuccessEvent()
        edit.onBioChange("Learning every day")
        edit.updateProfile()
        edit.uiState.until { it.updateSuccess && !it.isLoading }
        val stored = get("api/users/profile", me).asJsonObject
        assertEquals("Learning every day", stored["bio"].asString)
        // Only the bio reaches the server; name and location stay null.
        assertTrue(stored.isNull("name"))
        assertTrue(stored.isNull("location"))
    }

    @Test
    fun userProfileLoadsTheViewersReactionsAndAcceptsTheirRequest() {
        val owner = StubServer.signUp("owner")
        val regretId = newRegret(owner, "Left too early")
        val viewer = signedIn("viewer")
        // The viewer hearts the owner's regret, and the owner asks the viewer for friendship, so
        // the viewer sees a received request.
        post("api/reactions/toggle", viewer, mapOf("regretId" to regretId, "type" to "heart"))
        post("api/friends/request/${viewer.id}", owner)

        val profile = vm<UserProfileViewModel>("userId" to owner.id)
        val loaded = profile.uiState.until { it.userReactions.containsKey(regretId) && !it.isLoadingFriendStatus }
        assertEquals("heart", loaded.userReactions[regretId])
        assertEquals(listOf(regretId), loaded.userRegrets.map { it.id })
        assertFalse(loaded.isLoadingProfile)
        assertEquals(FriendshipStatus.PENDING_RECEIVED, loaded.friendshipStatus)

        profile.acceptFriendRequest()
        // Accepting shows FRIENDS at once, before the server confirms.
        assertEquals(FriendshipStatus.FRIENDS, profile.uiState.value.friendshipStatus)
        waitUntil({ "accepted" }) { get("api/friends/status/${owner.id}", viewer).asJsonObject["status"].asString == "accepted" }
        // Once the server agrees, the status stays FRIENDS and no error is shown.
        assertEquals(FriendshipStatus.FRIENDS, profile.uiState.until { it.error == null }.friendshipStatus)
    }

    @Test
    fun searchShowsTheLatestQueryAndClearsOnBlank() {
        signedIn("searcher")
        val target = StubServer.signUp("findme")
        val search = vm<SearchViewModel>()
        search.onQueryChange("nobody_by_this_name")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)) // that search starts
        // The second query replaces the first; the results and searchQuery must belong to the
        // second.
        search.onQueryChange(target.username)
        val found = search.uiState.until { !it.isSearching && it.userResults.isNotEmpty() }
        assertEquals(listOf(target.id), found.userResults.map { it.id })
        assertEquals(target.username, found.searchQuery)

        // A blank query empties the results with no error.
        search.onQueryChange("   ")
        val cleared = search.uiState.until { it.userResults.isEmpty() }
        assertTrue(cleared.regretResults.isEmpty())
        assertNull(cleared.error)
    }

    @Test
    fun aSlowerEarlierSearchNeverOverwritesTheNewerOne() {
        signedIn("seeker")
        val target = StubServer.signUp("wanted")
        post("api/communities", target, mapOf("name" to "Kites ${target.username}", "joinType" to "open"))

        // Searches for this query are held until release.
        val users = HeldSearch("nobody_by_this_name")
        val search = keep(SearchViewModel(users))
        search.onQueryChange("nobody_by_this_name")
        // Two held calls show the first query's search is under way.
        waitUntil({ "held search" }) { users.holding.get() == 2 }
        search.onQueryChange(target.username)
        search.uiState.until { !it.isSearching && it.userResults.isNotEmpty() }
        // The older search ends only after the newer results are shown; those results must stay.
        users.release.complete(Unit)
        idleASecond()
        assertEquals(listOf(target.id), search.uiState.value.userResults.map { it.id })

        // Communities: the query is cleared while its search is still on its way.
        val communities = HeldSearch(target.username)
        // The community list's search is held for the target's username instead.
        val list = keep(CommunityListViewModel(TestApp.app.communityRepository, communities))
        list.onSearchQueryChanged(target.username)
        waitUntil({ "held community search" }) { communities.holding.get() == 1 }
        // The query is cleared while its search is held; releasing it afterwards must leave the
        // results empty.
        list.onSearchQueryChanged("")
        idleASecond()
        communities.release.complete(Unit)
        idleASecond()
        assertTrue(list.uiState.value.searchResults.isEmpty())
    }

    @Test
    fun notificationsPageBy15AndSyncReloadsTheFirstPage() {
        val me = signedIn("popular")
        // Sixteen new accounts each send me a friend request, giving 16 unread notifications.
        repeat(16) { post("api/friends/request/${me.id}", StubServer.signUp("fan")) }
        val notes = vm<NotificationViewModel>()
        val first = notes.uiState.until { !it.isLoading && it.notifications.isNotEmpty() && it.unreadCount == 16 }
        // The first page holds 15, leaving one more to load.
        assertEquals(15, first.notifications.size)
        assertTrue(first.canLoadMore)

        notes.loadMoreNotifications()
        val all = notes.uiState.until { !it.isLoadingMore && it.notifications.size == 16 }
        assertFalse(all.canLoadMore)
        // The second page adds the 16th with no duplicate ids.
        assertEquals(16, all.notifications.distinctBy { it.id }.size)

        post("api/friends/request/${me.id}", StubServer.signUp("fan"))
        // After a 17th request, sync reloads the first page only: 15 shown and more still to load.
        notes.syncGlobalNotifications()
        val synced = notes.uiState.until { !it.isSyncing && it.unreadCount == 17 }
        assertEquals(15, synced.notifications.size)
        assertTrue(synced.canLoadMore)
    }

    @Test
    fun chatRunsOldestFirstAndOlderPagesGoInFront() {
        val friend = StubServer.signUp("friend")
        val me = signedIn("chatter")
        // The conversation id is found over the API, and the friend's socket sends 31 messages
        // into it.
        val conversationId = get("api/conversations/find/${friend.id}", me).asJsonObject["_id"].asString
        val texts = (1..31).map { "m$it" }
        emitAs(friend, "send_message", texts.map { mapOf("conversationId" to conversationId, "receiverId" to me.id, "text" to it) }) {
            get("api/conversations/$conversationId/messages?page=1&limit=100", me).asJsonObject["messages"].asJsonArray.size() == 31
        }

        val chat = vm<ChatViewModel>("recipientId" to friend.id)
        // The ViewModel opens the chat by recipient and loads the newest page.
        val first = chat.uiState.until { !it.isLoadingConversationId && !it.isLoadingHistory && it.messages.isNotEmpty() }
        assertEquals(conversationId, first.conversationId)
        assertEquals(texts.drop(1), first.messages.map { it.text }) // page 1 holds the newest 30
        assertTrue(first.canLoadMoreMessages)

        chat.loadMoreMessages()
        // Loading more leaves isLoadingHistory false; isLoadingMore tracks it instead.
        assertFalse(chat.uiState.value.isLoadingHistory)
        val all = chat.uiState.until { !it.isLoadingMore }
        // The older page goes in front, so all 31 run oldest first.
        assertEquals(texts, all.messages.map { it.text })
        assertFalse(all.canLoadMoreMessages)
    }

    @Test
    fun chatOpenedByConversationAloneSendsToNoMadeUpReceiver() {
        val friend = StubServer.signUp("friend")
        val me = signedIn("opener")
        val conversationId = get("api/conversations/find/${friend.id}", me).asJsonObject["_id"].asString
        // The chat is opened by conversation id alone, with no recipientId.
        val chat = vm<ChatViewModel>("conversationId" to conversationId)
        chat.uiState.until { it.conversationId == conversationId && !it.isLoadingHistory }
        chat.onInputTextChanged("hi")
        chat.sendMessage()
        // Sending must leave the input untouched.
        assertEquals("hi", chat.uiState.value.inputText) // nothing went out
    }

    @Test
    fun groupChatRunsOldestFirst() {
        val founder = StubServer.signUp("founder")
        // The founder creates an open community and sends 31 messages over its own socket; a new
        // member then joins.
        val communityId = post("api/communities", founder, mapOf("name" to "Owls ${founder.username}", "joinType" to "open"))["_id"].asString
        val texts = (1..31).map { "g$it" }
        fun stored() = get("api/communities/$communityId/messages?page=1&limit=50", founder).asJsonObject["messages"].asJsonArray.size()
        emitAs(founder, "send_group_message", texts.map { mapOf("communityId" to communityId, "text" to it) }) { stored() == 31 }
        post("api/communities/$communityId/membership", signedIn("member"))

        val group = vm<GroupChatViewModel>("communityId" to communityId)
        // The member first sees the newest 30, oldest first, none marked as their own.
        val loaded = group.uiState.until { !it.isLoadingHistory && it.messages.size == 30 }
        assertEquals(texts.drop(1), loaded.messages.map { it.text })
        assertFalse(loaded.messages.any { it.isSentByCurrentUser })
        assertNull(loaded.error)

        // A live message, then the older page: each goes to its own end.
        waitUntil({ "socket" }) { SocketIoManager.isConnected() }
        // The live message must appear at the end before the older page loads.
        emitAs(founder, "send_group_message", listOf(mapOf("communityId" to communityId, "text" to "live"))) { stored() == 32 }
        group.uiState.until { s -> s.messages.any { it.text == "live" } }
        group.loadMoreMessages()
        val all = group.uiState.until { !it.isLoadingMore && it.messages.size == 32 }
        // The older message goes in front and the live one stays at the end.
        assertEquals(texts + "live", all.messages.map { it.text })
    }

    @Test
    fun discoverListsCommunitiesFromTheEmptySearch() {
        val founder = StubServer.signUp("founder")
        // A community with join type "request" must still be listed when discovering.
        val communityId = post("api/communities", founder, mapOf("name" to "Night ${founder.username}", "joinType" to "request"))["_id"].asString
        signedIn("explorer")
        val list = vm<CommunityListViewModel>()
        list.loadDiscoverCommunities()
        val found = list.uiState.until { !it.isLoadingDiscover }
        assertTrue(found.discoverCommunities.any { it.id == communityId })
        assertNull(found.error)
    }

    @Test
    fun editingARegretLoadsItsFieldsAndSavesThemInPlace() {
        val me = signedIn("writer")
        // The regret carries a category and year, which the edit form must load.
        val regretId = post("api/regrets", me, mapOf("text" to "Quit piano", "category" to "hobbies", "year" to 2010))["_id"].asString
        val edit = vm<CreateRegretViewModel>("regretId" to regretId)
        edit.regretText.until { it == "Quit piano" }
        assertEquals("hobbies", edit.category.value)
        // The year comes back as text.
        assertEquals("2010", edit.year.value)
        assertFalse(edit.uiState.value.isLoading)

        // Blank text fails at once with this error.
        edit.onRegretTextChange("   ")
        edit.submitRegret()
        assertEquals("Regret text cannot be empty.", edit.uiState.value.error)

        edit.onRegretTextChange("Quit piano at 12")
        edit.submitRegret()
        edit.uiState.until { it.createSuccess }
        val stored = get("api/regrets/$regretId", me).asJsonObject
        assertEquals("Quit piano at 12", stored["text"].asString)
        assertEquals(2010, stored["year"].asInt)
        // The edit changes the regret in place: the author still has one regret, with the new text
        // and the old year.
        assertEquals(1, get("api/users/${me.id}/regrets", me).asJsonArray.size())
    }
}
