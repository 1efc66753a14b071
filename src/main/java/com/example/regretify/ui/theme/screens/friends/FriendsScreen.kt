/*
 * Builds the friends screen: a top bar whose action opens search, four tabs, and under them a list
 * for the selected tab. One remembered tab index drives both the load call made on the view model
 * and the list that is shown. For that reason, the index order in the effect, the tab titles and
 * the content switch must all match. Each list reads one state object collected from the view
 * model and shows a skeleton, an empty message or a lazy list. Rows share one layout that takes
 * per-tab action buttons, and each tap calls the view model or navigates.
 */
package com.example.regretify.ui.theme.screens.friends

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.example.regretify.RegretifyApplication
import com.example.regretify.models.domain.FriendshipInfo
import com.example.regretify.models.domain.FriendshipStatus
import com.example.regretify.models.domain.SuggestedUserDisplay
import com.example.regretify.models.domain.User
import com.example.regretify.ui.theme.navigation.Screen
import com.example.regretify.ui.theme.screens.conversation.UserAvatar
import com.example.regretify.viewmodel.FriendsScreenState
import com.example.regretify.viewmodel.FriendsViewModel
import com.example.regretify.viewmodel.ViewModelFactory

/**
 * Main Friends screen with tab navigation (Pending, Friends, Sent, Connect)
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FriendsScreen(app: RegretifyApplication, navController: NavController) {
    // ViewModel with factory
    val viewModel: FriendsViewModel = viewModel(factory = ViewModelFactory(app))

    // Observe UI state
    val uiState by viewModel.uiState.collectAsState()

    // Tab state
    val selectedTabIndex = remember { mutableStateOf(0) }

    // Load data when tab changes
    LaunchedEffect(selectedTabIndex.value) {
        // The effect is keyed on the index, so it runs on first composition (index 0, so pending
        // requests load first) and again each time the index changes. Tapping the tab that is
        // already selected writes the same value and triggers no reload. For example, tapping Sent
        // stores 2, which restarts the effect and calls loadSentRequests.
        when (selectedTabIndex.value) {
            0 -> viewModel.loadPendingReceived()
            1 -> viewModel.loadFriends()
            2 -> viewModel.loadSentRequests()
            3 -> viewModel.loadSuggestions()
        }
    }

    // Scaffold passes the top bar's height in paddingValues, and the column below applies it so
    // the tabs are not drawn under the bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Friends") },
                actions = {
                    IconButton(onClick = { navController.navigate(Screen.Search.route) }) {
                        // Navigates to the search route; within this screen, requests are sent
                        // only from Connect tab rows.
                        Icon(
                            imageVector = Icons.Filled.PersonAdd,
                            contentDescription = "Add Friend"
                        )
                    }
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = Color(0xFF111827),
                    titleContentColor = Color.White,
                    actionIconContentColor = Color.White
                )
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .padding(paddingValues)
        ) {
            // Tab row
            val tabs = listOf("Pending", "Friends", "Sent", "Connect")
            // Titles are drawn in list order, so the position of a title is the index stored when
            // it is tapped, and it must line up with the load and content branches.
            TabRow(selectedTabIndex = selectedTabIndex.value, containerColor = Color(0xFF111827)) {
                tabs.forEachIndexed { index, title ->
                    Tab(
                        selected = selectedTabIndex.value == index,
                        onClick = {
                            selectedTabIndex.value = index
                        },
                        text = {
                            Text(
                                text = title,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.bodySmall
                            )
                        },
                        selectedContentColor = Color.White
                    )
                }
            }

            // Tab content
            when (selectedTabIndex.value) {
                // Only the selected tab is composed, so switching tabs drops the other list along
                // with its scroll position. All four receive the whole state and read only their
                // own fields.
                0 -> PendingListTab(uiState, viewModel, navController)
                1 -> FriendsListTab(uiState, viewModel, navController)
                2 -> SentListTab(uiState, viewModel, navController)
                3 -> SuggestionsListTab(uiState, viewModel, navController)
            }
        }
    }
}

/**
 * Friends list tab
 */
@Composable
fun FriendsListTab(state: FriendsScreenState, viewModel: FriendsViewModel, navController: NavController) {
    // The loading flag is checked before emptiness, so during a reload the skeleton replaces any
    // friends already in the state. An empty list shows the message only once loading has
    // finished.
    when {
        state.isLoadingFriends -> SkeletonList()
        state.friends.isEmpty() -> EmptyText("You haven't added any friends yet.")
        else -> {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // friendshipId keys each item, so rows keep their identity when one is removed.
                // LazyColumn needs unique keys, so two entries with the same id would fail.
                items(state.friends, key = { friend -> friend.friendshipId }) { friend ->
                    FriendsListItemContent(
                        friend = friend,
                        navController,
                        viewModel
                    )
                }
            }
        }
    }
}

/**
 * Pending requests list tab
 */
@Composable
fun PendingListTab(state: FriendsScreenState, viewModel: FriendsViewModel, navController: NavController) {
    when {
        // Same order as the friends tab: a skeleton while loading, then a message for an empty
        // list, otherwise one row per request.
        state.isLoadingPending -> SkeletonList()
        state.pendingRequests.isEmpty() -> EmptyText("No pending friend requests.")
        else -> {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                items(state.pendingRequests, key = { item -> item.friendshipId }) { item ->
                    PendingListItemContent(item, navController, viewModel)
                }
            }
        }
    }
}

/**
 * Sent requests tab
 */
@Composable
fun SentListTab(state: FriendsScreenState, viewModel: FriendsViewModel, navController: NavController) {
    when {
        state.isLoadingSent -> SkeletonList()
        state.sentRequests.isEmpty() -> EmptyText("No sent friend requests.")
        else -> {
            LazyColumn(modifier = Modifier.fillMaxSize()) {

                // Keyed by friendship id, like the other request lists.
                items(state.sentRequests, key = { item -> item.friendshipId }) { item ->

                    SentListItemContent(
                        item, navController, viewModel
                    )
                }
            }
        }
    }
}

/**
 * Suggestions list tab
 */
@Composable
fun SuggestionsListTab(state: FriendsScreenState, viewModel: FriendsViewModel, navController: NavController) {
    when {
        // Unlike the other tabs, the skeleton shows only while loading with nothing cached, so
        // suggestions already in the state stay visible during a reload.
        state.isLoadingSuggestions && state.suggestions.isEmpty() -> SkeletonList()
        // An empty list that is not loading renders nothing at all, not an empty message.
        state.suggestions.isEmpty() -> Unit
        else -> {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // Suggestions are keyed by user id, since a suggestion's friendship id may be
                // null.
                items(state.suggestions, key = { item -> item.user.id }) { item ->

                    SuggestionsListItemContent(
                        item, navController, viewModel
                    )
                }
            }

        }
    }
}

/**
 * Friendship action button for suggestion items
 */
@Composable
fun FriendshipActionButtonForSuggestion(
    status: FriendshipStatus,
    friendshipId: String?,
    onAddFriend: () -> Unit,
    onCancelRequest: () -> Unit
) {
    // Each status picks its own control: only NONE and PENDING_SENT give tappable buttons,
    // received and friends show text, and LOADING shows a 24dp spinner in place of a button.
    when (status) {
        FriendshipStatus.NONE -> {
            Button(
                onClick = onAddFriend,
                shape = RoundedCornerShape(12.dp)
            ) {
                Text("Add Friend")
            }
        }
        // Tapping the outlined Pending button withdraws the outgoing request through
        // onCancelRequest.
        FriendshipStatus.PENDING_SENT -> {
            OutlinedButton(
                onClick = onCancelRequest,
                shape = RoundedCornerShape(12.dp)
            ) {
                Text("Pending")
            }
        }
        FriendshipStatus.PENDING_RECEIVED -> {
            Text("Request Received", style = MaterialTheme.typography.bodySmall)
        }
        FriendshipStatus.FRIENDS -> {
            Text(
                "Friends",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodySmall
            )
        }
        FriendshipStatus.LOADING -> {
            CircularProgressIndicator(modifier = Modifier.size(24.dp))
        }
        else -> {
            // Any status not matched above falls back to a disabled Add Friend button.
            Button(
                onClick = onAddFriend,
                enabled = false,
                shape = RoundedCornerShape(12.dp)
            ) {
                Text("Add Friend")
            }
        }
    }
}

/**
 * One row of the lists: avatar, name and handle (tap opens the profile), then the row's actions.
 */
@Composable
private fun FriendRow(user: User, navController: NavController, actions: @Composable () -> Unit) {
    // The whole row is one click target that opens the profile for user.id, while the action
    // buttons inside handle their own taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { navController.navigate(Screen.UserProfile.createRoute(user.id)) }
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        UserAvatar(avatarUrl = user.avatar, modifier = Modifier.size(44.dp))
        // Weight 1 gives the name column the width left after the avatar and actions, so long
        // names and handles ellipsize on one line instead of pushing the buttons off screen.
        Column(modifier = Modifier.weight(1f)) {
            Text(user.displayName, color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                "@${user.username}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // Caller-supplied actions go last, in the order the caller emits them.
        actions()
    }
}

@Composable
fun FriendsListItemContent(friend: FriendshipInfo, navController: NavController, viewModel: FriendsViewModel) {
    FriendRow(friend.friend, navController) {
        // The chat route is built from the friend's user id, not the friendship id.
        IconButton(onClick = { navController.navigate(Screen.Chat.createRoute(friend.friend.id)) }) {
            Icon(Icons.Filled.ChatBubble, contentDescription = "Message", tint = Color.White)
        }
        // Remove, like accept, reject and cancel below, passes the whole FriendshipInfo to the
        // view model.
        OutlinedButton(onClick = { viewModel.removeFriend(friend) }, shape = RoundedCornerShape(12.dp)) {
            Text("Remove")
        }
    }
}

@Composable
fun PendingListItemContent(item: FriendshipInfo, navController: NavController, viewModel: FriendsViewModel) {
    FriendRow(item.friend, navController) {
        // Both buttons hand the same request to the view model; how the lists change afterwards is
        // decided there.
        Button(onClick = { viewModel.acceptRequest(item) }, shape = RoundedCornerShape(12.dp)) { Text("Accept") }
        OutlinedButton(onClick = { viewModel.rejectRequest(item) }, shape = RoundedCornerShape(12.dp)) { Text("Reject") }
    }
}

@Composable
fun SentListItemContent(item: FriendshipInfo, navController: NavController, viewModel: FriendsViewModel) {
    FriendRow(item.friend, navController) {
        OutlinedButton(onClick = { viewModel.cancelRequest(item) }, shape = RoundedCornerShape(12.dp)) { Text("Cancel") }
    }
}

@Composable
fun SuggestionsListItemContent(item: SuggestedUserDisplay, navController: NavController, viewModel: FriendsViewModel) {
    FriendRow(item.user, navController) {
        // Adding needs only the user id, while cancelling passes the user id and the friendship
        // id, which may be null.
        FriendshipActionButtonForSuggestion(
            status = item.friendshipStatus,
            friendshipId = item.friendshipId,
            onAddFriend = { viewModel.sendFriendRequest(item.user.id) },
            onCancelRequest = { viewModel.cancelFriendRequestFromSuggestion(item.user.id, item.friendshipId) }
        )
    }
}

/**
 * Utility composables for common states
 */
@Composable
private fun CenteredProgress() {
    // Fills the space it is given and centres a default-size spinner.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}

@Composable
private fun EmptyText(text: String) {
    // The 32dp inset keeps long messages away from the screen edges while the box still centres
    // them.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(32.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(text)
    }
}

@Composable
private fun SkeletonList(
    itemCount: Int = 7,
    showTwoActionButtons: Boolean = false
) {
    // Shows seven placeholder rows by default. Every list here calls it with the defaults, so each
    // row shows one action placeholder.
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        items(itemCount) {
            SkeletonListItem(showTwoActionButtons = showTwoActionButtons)
        }
    }
}

// Grey placeholder of a row while a list loads.
@Composable
private fun SkeletonListItem(showTwoActionButtons: Boolean) {
    // One theme colour is read once and reused for every placeholder shape.
    val placeholder = MaterialTheme.colorScheme.surfaceVariant
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The 44dp circle, padding and spacing copy FriendRow, so rows keep their positions when
        // real data replaces the skeleton.
        Box(modifier = Modifier.size(44.dp).clip(CircleShape).background(placeholder))
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Bars at half and three tenths of the text column width stand in for the name and the
            // handle.
            Box(modifier = Modifier.fillMaxWidth(0.5f).height(12.dp).background(placeholder))
            Box(modifier = Modifier.fillMaxWidth(0.3f).height(10.dp).background(placeholder))
        }
        // Draws one 64 by 32dp rounded placeholder per action. With showTwoActionButtons set, two
        // appear, matching a pending row's Accept and Reject.
        repeat(if (showTwoActionButtons) 2 else 1) {
            Box(modifier = Modifier.size(width = 64.dp, height = 32.dp).clip(RoundedCornerShape(12.dp)).background(placeholder))
        }
    }
}
