/*
 * Shows the home feed and lets the user react to, bookmark, share, edit or delete regrets and send
 * or cancel friend requests from suggestion rows. FeedScreen collects FeedViewModel's feed state
 * and AuthViewModel's screen state, then shows one of three lists: placeholder rows, an empty
 * message, or the real feed mixing regret rows and suggestion rows. Pull-to-refresh, paging at the
 * list end, error toasts and the delete dialog are each driven by effects or local state inside
 * FeedScreen. UserSuggestionsRow and SuggestedUserCard only bind each suggested user's id into
 * callbacks, so every network action goes back through FeedViewModel.
 */
package com.example.regretify.ui.theme.screens.Feed

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshContainer
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.example.regretify.R
import com.example.regretify.RegretifyApplication
import com.example.regretify.models.domain.RegretFeedItem
import com.example.regretify.models.domain.SuggestedUserDisplay
import com.example.regretify.models.domain.UserSuggestionsFeedItem
import com.example.regretify.ui.theme.components.DeleteRegretDialog
import com.example.regretify.ui.theme.components.RegretItem
import com.example.regretify.ui.theme.components.shareRegret
import com.example.regretify.ui.theme.navigation.Screen
import com.example.regretify.ui.theme.screens.friends.FriendshipActionButtonForSuggestion
import com.example.regretify.viewmodel.AuthViewModel
import com.example.regretify.viewmodel.FeedViewModel
import com.example.regretify.viewmodel.FriendsViewModel
import com.example.regretify.viewmodel.ViewModelFactory
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map

/**
 * Works with two nav controllers: every route opened here goes through navController, and
 * outerNavController is not used in this body.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FeedScreen(
    app: RegretifyApplication,
    navController: NavHostController,
    outerNavController: NavHostController,
    authViewModel: AuthViewModel,
    onNavigationIconClick: () -> Unit
) {
    // viewModel returns the instance already held by the current ViewModelStoreOwner, so the
    // factory builds a FeedViewModel only the first time and recompositions keep the same feed
    // state.
    val feedViewModel: FeedViewModel = viewModel(
        factory = ViewModelFactory(app)
    )
    // Each emission of feedState recomposes this screen, and the effects below are keyed on its
    // fields, so they restart when those fields change.
    val feedState by feedViewModel.feedState.collectAsState()
    val context = LocalContext.current
    val authScreenState by authViewModel.screenState.collectAsState()
    // This is null when nobody is logged in. Reactions, friend requests and cancels below check it
    // before calling the view model.
    val loggedInUserId = authScreenState.loggedInUser?.id
    val friendsViewModel: FriendsViewModel = viewModel(
        factory = ViewModelFactory(app)
    )

    // Attached only to the real feed list, so the paging effect sees zero items while placeholders
    // or the empty message are showing.
    val lazyListState = rememberLazyListState()
    val pullRefreshState = rememberPullToRefreshState()


    // The pull state turns isRefreshing on once the user pulls past its threshold. The effect
    // inside enters composition at that point and runs once, and leaves composition when
    // endRefresh turns the flag off, so each new pull launches refreshRegrets again.
    if (pullRefreshState.isRefreshing) {
        // rememberUpdatedState makes the running effect call the latest function reference without
        // restarting, because the effect's key never changes.
        val currentRefreshAction by rememberUpdatedState(newValue = feedViewModel::refreshRegrets)
        LaunchedEffect(key1 = true) {
            currentRefreshAction()
        }
    }



    // Closes the spinner when the view model reports its refresh has ended. It also runs on first
    // composition, when isRefreshing is normally false, and calls endRefresh on a state that is
    // not refreshing.
    LaunchedEffect(feedState.isRefreshing) {
        if (!feedState.isRefreshing) {
            pullRefreshState.endRefresh()
        }
    }

    // Dialog flag and target id live in remember, so they last across recompositions but not
    // across a configuration change.
    var showDeleteConfirmationDialog by remember { mutableStateOf(false) }
    var regretToDeleteId by remember { mutableStateOf<String?>(null) }


    // Keyed on the message itself. Clearing it to null after the toast means a later error with
    // the same text still changes the key (text, then null, then text) and shows again.
    LaunchedEffect(feedState.error) {
        feedState.error?.let { errorMsg ->
            Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show()
            feedViewModel.clearError()
        }
    }

    // Infinite scroll. The keys restart the collector whenever canLoadMore or isLoadingMore
    // changes, so the feedState read inside the collect block is never stale.
    LaunchedEffect(lazyListState, feedState.canLoadMore, feedState.isLoadingMore) {
        // snapshotFlow emits each new layoutInfo. Empty layouts are dropped, each layout is
        // reduced to its last visible index, and repeats are skipped, so a request is considered
        // only when that index moves.
        snapshotFlow { lazyListState.layoutInfo }
            .filter { layoutInfo -> layoutInfo.totalItemsCount > 0 }
            .map { layoutInfo -> layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
            .distinctUntilChanged()
            .collect { lastVisibleItemIndex ->
                val totalItemsNumber = lazyListState.layoutInfo.totalItemsCount
                // Example: 20 rows in the list and the last visible index is 19, so 19 >= 19 and a
                // page is requested. Once isLoadingMore turns true, the effect restarts and the
                // check blocks a second request until that load finishes.
                if (feedState.canLoadMore && !feedState.isLoadingMore && lastVisibleItemIndex >= totalItemsNumber - 1) {
                    feedViewModel.loadMoreRegrets()
                }
            }
    }

    // nestedScroll routes the list's overscroll at the top into pullRefreshState, which is what
    // lets a downward pull start a refresh.
    Scaffold(
        modifier = Modifier.nestedScroll(pullRefreshState.nestedScrollConnection),
        topBar = {
            CenterAlignedTopAppBar(
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = Color(0xFF111827),
                    titleContentColor = Color.White,
                    actionIconContentColor = Color.White
                ),

                    title = {
                    Text("Home",style = MaterialTheme.typography.titleLarge.copy(fontSize = 22.sp))
                },navigationIcon = {
                    IconButton(onClick = {
                        if (authScreenState.loggedInUser != null) {
                            // The profile or menu action opens only for a logged-in user;
                            // otherwise a short toast is shown.
                            onNavigationIconClick()
                        } else {
                            Toast.makeText(context, "Please log in.", Toast.LENGTH_SHORT).show()
                    }}) {
                    Icon(Icons.Default.AccountCircle, "Profile", tint = Color.White)
                } },
                actions =  {
                    IconButton(onClick = { navController.navigate(Screen.Search.route) }) {
                        Icon(Icons.Default.Search, "Search", tint = Color.White)
                    }
                },
            )
        },
        floatingActionButton = {
            FloatingActionButton(
                onClick = {
                    navController.navigate(Screen.CreateRegret.route)
                },
                containerColor = Color(0xFF059669),
                contentColor = Color.White,
                shape = FloatingActionButtonDefaults.shape,
                content ={ Icon(Icons.Filled.Add, "Create new Regret")},
                elevation = FloatingActionButtonDefaults.elevation()
            )
        }
    ) { paddingValues ->
        Box(modifier = Modifier
            .padding(paddingValues)
            .fillMaxSize()) {
            // An empty list shows seven placeholder rows while it loads, and a message once loading
            // has ended with nothing to show. A refresh that leaves the list empty falls through to
            // the real list branch.
            if (feedState.isLoading && feedState.displayItems.isEmpty()) {
                // Shows seven fixed placeholder rows, whatever the real page size is.
                LazyColumn(Modifier.fillMaxSize()) {
                    items(7) { RegretCardShimmerItem() }
                }
            } else if (feedState.displayItems.isEmpty() && !feedState.isLoading && !feedState.isRefreshing) {
                // A list, so that a pull on the message reaches the pull-to-refresh state.
                LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                    // Because this LazyColumn has no lazyListState, the paging effect stays idle
                    // here.
                    item { Text("No regrets yet. Pull down to refresh.", color = Color.White) }
                }
            } else {
                // Only this branch wires lazyListState, so paging can trigger only while real
                // items are visible.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = lazyListState,
                    contentPadding = PaddingValues(vertical = 4.dp)
                ) {
                    // Keys keep each row's composition and scroll position attached to its item
                    // when pages are added or items removed. Lazy lists reject duplicate keys, so
                    // every displayItemId must be unique. contentType lets regret rows reuse other
                    // regret rows' compositions, and the same for suggestion rows.
                    items(
                        items = feedState.displayItems,
                        key = { item -> item.displayItemId },
                        contentType = { item ->
                            when (item) {
                                is RegretFeedItem -> "regret"
                                is UserSuggestionsFeedItem -> "suggestions"
                                else -> null
                            }
                        }
                    ) { displayItem ->
                        val itemContext = LocalContext.current
                        // Any other display item type matches no branch and takes up a slot with
                        // no content.
                        when (displayItem) {
                            is RegretFeedItem -> {
                                // The callbacks below capture this regret's id, so edit, comment
                                // and delete act on the row that was tapped.
                                val regret = displayItem.regret
                                // Reactions from a logged-out user are dropped without any
                                // message. Friend actions show a toast instead.
                                RegretItem(
                                    regret = regret,
                                    authorAvatarUrl = regret.author.avatar,
                                    userReaction = regret.currentUserReactionType,
                                    onReactClick = { regretId, type ->
                                        if (loggedInUserId != null) {
                                            // Bookmarks are passed straight through with no login
                                            // check, unlike reactions.
                                            feedViewModel.toggleReaction(regretId, type)
                                        }
                                    },
                                    onBookmarkClick = feedViewModel::toggleBookmark,
                                    isBookmarked = regret.isBookmarkedByCurrentUser,
                                    onEditClick = {
                                        navController.navigate(Screen.EditRegret.createRoute(regret.id))
                                    },
                                    onCommentClick = {
                                        navController.navigate(
                                            Screen.RegretDetail.createRoute(
                                                regret.id
                                            )
                                        )
                                    },
                                    onAuthorClick = { userId ->
                                        navController.navigate(
                                            Screen.UserProfile.createRoute(
                                                userId
                                            )
                                        )
                                    },
                                    onShareClick = { shareRegret(itemContext, it) },
                                    currentUserId = loggedInUserId,
                                    onDeleteClick = {
                                        regretToDeleteId = regret.id
                                        showDeleteConfirmationDialog = true
                                    }
                                )
                                // A thin divider starting 72dp in from the left edge separates
                                // regret rows.
                                HorizontalDivider(
                                    modifier = Modifier.padding(start = 72.dp, end = 16.dp, top = 4.dp, bottom = 4.dp),
                                    thickness = 0.5.dp,
                                    color = MaterialTheme.colorScheme.outlineVariant
                                )
                            }

                            is UserSuggestionsFeedItem -> {
                                // A suggestions item with an empty list draws nothing, not even
                                // its divider, but still occupies a keyed slot in the list.
                                if (displayItem.suggestedUsers.isNotEmpty()) {
                                    UserSuggestionsRow(
                                        suggestedUsers = displayItem.suggestedUsers,
                                        onUserClick = { userId ->
                                            navController.navigate(
                                                Screen.UserProfile.createRoute(
                                                    userId
                                                )
                                            )
                                        },
                                        onAddFriend = { targetUserId ->
                                            if (loggedInUserId != null) {
                                                // Only a logged-in user sends, so a request is
                                                // never sent without a sender.
                                                feedViewModel.sendFriendRequestFromFeed(targetUserId)
                                            } else {
                                                Toast.makeText(
                                                    itemContext,
                                                    "Please log in.",
                                                    Toast.LENGTH_SHORT
                                                ).show()
                                            }
                                        },
                                        onCancelRequest = { suggestedUserId, friendshipId ->
                                            if (loggedInUserId != null) {
                                                // Both ids are passed on: the user id for the
                                                // suggestion and the friendship id of the pending
                                                // request.
                                                feedViewModel.cancelFriendRequestFromFeed(
                                                    suggestedUserId,
                                                    friendshipId
                                                )
                                            } else {
                                                Toast.makeText(
                                                    itemContext,
                                                    "Please log in.",
                                                    Toast.LENGTH_SHORT
                                                ).show()
                                            }
                                        }
                                    )
                                    HorizontalDivider(
                                        modifier = Modifier.padding(vertical = 8.dp),
                                        thickness = 1.dp,
                                        color = MaterialTheme.colorScheme.surfaceVariant
                                    )
                                }
                            }
                        }
                    }
                    // The loading row comes after all feed items and counts toward totalItemsCount
                    // while shown. Its fixed key must not equal any displayItemId.
                    if (feedState.isLoadingMore) {
                        item(key = "loading_more") {
                            Box(
                                Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 16.dp),
                                contentAlignment = Alignment.Center
                            ) { CircularProgressIndicator() }
                        }
                    }
                }
            }
            // Declared after the lists inside the Box, so the refresh indicator is drawn over them
            // at the top centre.
            PullToRefreshContainer(
                state = pullRefreshState,
                modifier = Modifier.align(Alignment.TopCenter)
            )

            // The dialog shows only while both the flag and the target id are set. Confirm deletes
            // that id, and both confirm and dismiss reset the flag and the id together.
            if (showDeleteConfirmationDialog && regretToDeleteId != null) {
                DeleteRegretDialog(
                    onConfirm = {
                        regretToDeleteId?.let { regretId ->
                            feedViewModel.deleteRegret(regretId)
                        }
                        showDeleteConfirmationDialog = false
                        regretToDeleteId = null
                    },
                    onDismiss = { showDeleteConfirmationDialog = false; regretToDeleteId = null }
                )
            }
        }
    }
}

/**
 * Horizontal strip of suggestion cards. Each card gets the suggested user's id bound into its
 * callbacks, so the caller receives ids and never whole objects.
 */
@Composable
fun UserSuggestionsRow(
    suggestedUsers: List<SuggestedUserDisplay>,
    onUserClick: (String) -> Unit,
    onAddFriend: (String) -> Unit,
    onCancelRequest: (String, String) -> Unit
) {
    Column(modifier = Modifier.padding(vertical = 8.dp)) {
        Text(
            text = "People you may know",
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
        )
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Keyed by user id, so the same user appearing twice in one list would break the lazy
            // row's unique-key rule. A cancel tap for a user with no friendshipId does nothing.
            items(
                items = suggestedUsers,
                key = { it.user.id }
            ) { suggestedUser ->
                SuggestedUserCard(
                    suggestedUser = suggestedUser,
                    onUserClick = { onUserClick(suggestedUser.user.id) },
                    onAddFriend = { onAddFriend(suggestedUser.user.id) },
                    onCancelRequest = {
                        suggestedUser.friendshipId?.let { friendshipId ->
                            onCancelRequest(suggestedUser.user.id, friendshipId)
                        }
                    }
                )
            }
        }
    }
}

/**
 * One suggestion card showing avatar, display name and a friendship button. Its three callbacks
 * take no arguments because UserSuggestionsRow has already bound the ids.
 */
@Composable
fun SuggestedUserCard(
    suggestedUser: SuggestedUserDisplay,
    onUserClick: () -> Unit,
    onAddFriend: () -> Unit,
    onCancelRequest: () -> Unit
) {
    // A tap anywhere on the card opens the profile, except on the friendship button, which handles
    // its own clicks.
    Card(
        onClick = onUserClick,
        modifier = Modifier,
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),

        ) {
        Column(
            modifier = Modifier.padding(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            val context = LocalContext.current
            // A null or blank avatar becomes null data, which Coil treats as a failed request, so
            // the bundled drawable shows in place of a broken image.
            AsyncImage(
                model = ImageRequest.Builder(context)
                    .data(suggestedUser.user.avatar?.takeIf { it.isNotBlank() })
                    .placeholder(R.drawable.userprofff)
                    .error(R.drawable.userprofff)
                    .crossfade(true)
                    .build(),
                contentDescription = "${suggestedUser.user.username}'s avatar",
                modifier = Modifier
                    .size(64.dp)
                    .clip(CircleShape),
                contentScale = ContentScale.Crop
            )
            Spacer(modifier = Modifier.height(8.dp))
            // Long names are cut to one line with an ellipsis, so cards keep the same height in
            // the row.
            Text(
                text = suggestedUser.user.displayName,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(modifier = Modifier.height(8.dp))
            // The button picks add or cancel from friendshipStatus. Cancel reaches the feed only
            // when friendshipId is non-null, as checked in UserSuggestionsRow.
            FriendshipActionButtonForSuggestion(
                status = suggestedUser.friendshipStatus,
                friendshipId = suggestedUser.friendshipId,
                onAddFriend = onAddFriend,
                onCancelRequest = onCancelRequest
            )
        }
    }
}

// Placeholder row shown while the first page loads: grey shapes where the avatar, name and text go.
@Composable
fun RegretCardShimmerItem() {
    // One translucent grey is shared by every shape, so all placeholders look the same against the
    // dark background.
    val shimmerColor = Color.Gray.copy(alpha = 0.3f)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Box(Modifier.size(40.dp).clip(CircleShape).background(shimmerColor))
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Widths of 40%, full and 70% give the uneven line lengths of a name above two lines
            // of text.
            Box(Modifier.fillMaxWidth(0.4f).height(14.dp).background(shimmerColor))
            Box(Modifier.fillMaxWidth().height(14.dp).background(shimmerColor))
            Box(Modifier.fillMaxWidth(0.7f).height(14.dp).background(shimmerColor))
        }
    }
}
