/*
 * Shows a paged list of notifications taken from a view model's UI state, with top-bar actions to
 * sync and to mark all as read, and sends each tapped notification to a screen chosen by its type.
 * NotificationScreen collects the state, picks a loading, empty or list branch, and watches the
 * list's layout to ask for the next page when the last visible row is near the end. Each row is
 * drawn by NotificationItem, which gets its icon from getNotificationIcon. A tap first asks the
 * view model to mark that notification read, then calls handleNotificationClick to navigate.
 * Errors in the state appear as a snackbar at the bottom.
 */
package com.example.regretify.ui.theme.screens.notification

import android.util.Log
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Reply
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.example.regretify.R
import com.example.regretify.RegretifyApplication
import com.example.regretify.models.domain.Notification
import com.example.regretify.models.domain.NotificationType
import com.example.regretify.ui.theme.navigation.Screen
import com.example.regretify.utils.formatTimestampRelative
import com.example.regretify.viewmodel.NotificationViewModel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotificationScreen(
    app: RegretifyApplication,
    navController: NavController,
    viewModel: NotificationViewModel
) {
    // collectAsState without an initial value works on a StateFlow, so every new state emitted by
    // the view model recomposes this screen.
    val state by viewModel.uiState.collectAsState()
    // The same list state is passed to the LazyColumn below and read by the paging effect, so the
    // effect sees the real scroll position of that list.
    val listState = rememberLazyListState()

    // Load the next page once the user scrolls near the end of the list
    LaunchedEffect(listState, state.canLoadMore, state.isLoadingMore) {
        // The effect restarts when canLoadMore or isLoadingMore change, which resets
        // distinctUntilChanged. After a page finishes and isLoadingMore turns false, a user still
        // sitting near the end triggers the next load without having to scroll away and back.
        // Example: with 20 items, last visible index 17 gives 17 >= 17, true; index 16 gives
        // false.
        snapshotFlow { listState.layoutInfo }
            .filter { layoutInfo -> layoutInfo.totalItemsCount > 0 }
            .map { layoutInfo ->
                val totalItems = layoutInfo.totalItemsCount
                // When no row is visible this falls back to -1, which only passes the check when
                // the list has at most 2 items (for 2 items, -1 >= -1). The loading footer counts
                // toward totalItemsCount while it is shown.
                val lastVisibleItemIndex = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
                lastVisibleItemIndex >= totalItems - 3
            }
            .distinctUntilChanged()
            .collect { shouldLoadMore ->
                if (shouldLoadMore && state.canLoadMore && !state.isLoadingMore) {
                    // Both flags are checked again here, so a true result that arrives during a
                    // page load, or after the last page, starts no request.
                    viewModel.loadMoreNotifications()
                }
            }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Notifications") },
                actions = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Disabled while isLoading or isSyncing, so a second sync cannot be
                        // started from this button while one is running.
                        IconButton(
                            onClick = { viewModel.syncGlobalNotifications() },
                            enabled = !state.isLoading && !state.isSyncing
                        ) {
                            val scale by animateFloatAsState(
                                targetValue = if (state.isSyncing) 1.2f else 1.0f,
                                animationSpec = tween(durationMillis = 300), label = "syncIconScale"
                            )

                            // While syncing, a 24dp spinner replaces the refresh icon at the
                            // icon's size, so the bar layout does not shift.
                            if (state.isSyncing) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(24.dp),
                                    strokeWidth = 2.dp,
                                    color = MaterialTheme.colorScheme.primary
                                )
                            } else {
                                Icon(
                                    imageVector = Icons.Filled.Refresh,
                                    contentDescription = "Sync Notifications",
                                    modifier = Modifier.scale(scale),
                                    tint = if (state.isSyncing) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onPrimary
                                )
                            }
                        }
                        // Enabled only when at least one loaded notification is unread. any()
                        // scans only the pages loaded so far, not notifications not yet fetched.
                        IconButton(
                            onClick = { viewModel.markAllAsRead() },
                            enabled = !state.isLoading && !state.isSyncing && state.notifications.any { !it.isRead }
                        ) {
                            Icon(Icons.Filled.Done, contentDescription = "Mark All as Read")
                        }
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
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
        ) {
            // The full-screen spinner appears only when nothing is loaded yet. A reload that
            // starts while items exist keeps the list on screen.
            if (state.isLoading && state.notifications.isEmpty()) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
            } else if (state.notifications.isEmpty()) {
                // Shown when not loading and the list is empty, which also covers a first load
                // that ended in an error.
                Text(
                    text = "No notifications yet.",
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(32.dp),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium
                )
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState
                ) {
                    // Keying rows by id keeps each row's identity and the scroll position stable
                    // as pages are appended or read state changes. LazyColumn throws if two items
                    // share a key, so ids must be unique across pages.
                    items(
                        items = state.notifications,
                        key = { notification -> notification.id }
                    ) { notification ->
                        NotificationItem(
                            notification = notification,
                            onClick = {
                                viewModel.markAsRead(notification)
                                handleNotificationClick(notification, navController)
                            }
                        )
                    }
                    // The footer spinner is an extra list item while a page loads, so it also
                    // raises totalItemsCount in the paging check.
                    if (state.isLoadingMore) {
                        item {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(16.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                CircularProgressIndicator()
                            }
                        }
                    }
                }
            }

            // The host and its remembered state exist only while error is non-null. The effect is
            // keyed on the message text, so each distinct message is shown once. The same text
            // shows again only after error becomes null and the host leaves composition.
            state.error?.let { errorMsg ->
                val snackbarHostState = remember { SnackbarHostState() }
                LaunchedEffect(errorMsg) {
                    snackbarHostState.showSnackbar(errorMsg)
                }
                SnackbarHost(hostState = snackbarHostState, modifier = Modifier.align(Alignment.BottomCenter))
            }
        }
    }
}

@Composable
fun NotificationItem(notification: Notification, onClick: () -> Unit) {
    // Unread rows get a faint tint, primaryContainer at 10% alpha, and read rows use the plain
    // surface colour.
    val backgroundColor = if (notification.isRead) {
        MaterialTheme.colorScheme.surface
    } else {
        MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.1f)
    }

    val icon = getNotificationIcon(notification.type)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .background(backgroundColor)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start
    ) {
        // With no sender, a 52dp spacer (40dp avatar plus 12dp gap) takes the avatar's place, so
        // the text column lines up with rows that have an avatar.
        val sender = notification.sender
        if (sender != null) {
            val context = LocalContext.current
            // A blank avatar string becomes null, so the request shows the launcher foreground
            // drawable instead of loading an empty address.
            val avatarModel = sender.avatar?.takeIf { it.isNotBlank() }
            val request = ImageRequest.Builder(context)
                .data(avatarModel)
                .placeholder(R.drawable.ic_launcher_foreground)
                .error(R.drawable.ic_launcher_foreground)
                .crossfade(true)
                .build()
            AsyncImage(
                model = request,
                contentDescription = "${sender.displayName}'s avatar",
                modifier = Modifier
                    .padding(end = 12.dp)
                    .size(40.dp)
                    .clip(CircleShape),
                contentScale = ContentScale.Crop
            )
        } else {
            Spacer(modifier = Modifier.width(40.dp + 12.dp))
        }

        // Weight 1f gives the text all the width left over, which keeps the type icon and the
        // unread dot at the right edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = notification.text,
                fontWeight = if (!notification.isRead) FontWeight.SemiBold else FontWeight.Normal,
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(modifier = Modifier.height(4.dp))
            // Uses actionTimestamp when it is present and falls back to createdAt otherwise; both
            // are formatted as relative time.
            Text(
                text = notification.actionTimestamp?.let { formatTimestampRelative(it) } ?: formatTimestampRelative(notification.createdAt),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }

        // The content description is the enum constant's name as written in code.
        Icon(
            imageVector = icon,
            contentDescription = notification.type.name,
            modifier = Modifier
                .padding(start = 0.dp, top = 4.dp, end = 12.dp, bottom = 0.dp)
                .size(24.dp),
            tint = MaterialTheme.colorScheme.primary
        )

        // The unread dot is centred vertically, while the rest of the row is aligned to the top.
        if (!notification.isRead) {
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primary)
                    .align(Alignment.CenterVertically)
            )
        }
    }
}

/**
 * Any type not listed falls to the else branch and gets the generic bell icon.
 */
fun getNotificationIcon(type: NotificationType): ImageVector {
    return when (type) {
        NotificationType.NEW_COMMENT -> Icons.Filled.ChatBubble
        NotificationType.NEW_REPLY -> Icons.Filled.Reply
        NotificationType.NEW_REACTION -> Icons.Filled.Favorite
        NotificationType.FRIEND_REQUEST_RECEIVED -> Icons.Filled.PersonAdd
        NotificationType.FRIEND_REQUEST_ACCEPTED -> Icons.Filled.Person
        NotificationType.NEW_CHAT_MESSAGE -> Icons.Filled.Chat
        NotificationType.COMMUNITY_JOIN_REQUEST -> Icons.Filled.GroupAdd
        NotificationType.COMMUNITY_REQUEST_APPROVED -> Icons.Filled.CheckCircle
        NotificationType.COMMUNITY_REQUEST_REJECTED -> Icons.Filled.Cancel
        else -> Icons.Filled.Notifications
    }
}

/**
 * Each branch reads a different id field. When a needed id is missing, the branch logs (except the
 * sender-based ones, which stay silent) and does not navigate. Types not listed do nothing.
 * Because the click handler marks the notification read first, a tap marks it read even when no
 * navigation happens.
 */
fun handleNotificationClick(notification: Notification, navController: NavController) {
    when (notification.type) {
        // Comments and replies open the regret through relatedRegretId, not entityId. A null or
        // blank value leaves the user on this screen.
        NotificationType.NEW_COMMENT, NotificationType.NEW_REPLY -> {
            val targetRegretId = notification.relatedRegretId
            if (!targetRegretId.isNullOrBlank()) {
                navController.navigate(Screen.RegretDetail.createRoute(targetRegretId))
            } else {
                Log.w("NotificationClick", "Missing relatedRegretId for comment/reply notification: ${notification.id}")
            }
        }
        NotificationType.NEW_REACTION -> {
            // A reaction navigates only when entityType equals "Regret" exactly, with matching
            // case. entityId is then passed as the regret id.
            if (notification.entityType == "Regret") {
                navController.navigate(Screen.RegretDetail.createRoute(notification.entityId))
            } else {
                Log.w("NotificationClick", "Unexpected entityType for reaction notification: ${notification.entityType}")
            }
        }
        NotificationType.FRIEND_REQUEST_RECEIVED -> {
            // A received friend request opens the friends screen and needs no id.
            navController.navigate(Screen.Friends.route)
        }
        NotificationType.FRIEND_REQUEST_ACCEPTED -> {
            // An accepted request opens the sender's profile. A null sender or sender id does
            // nothing and logs nothing.
            val targetUserId = notification.sender?.id
            if (targetUserId != null) {
                navController.navigate(Screen.UserProfile.createRoute(targetUserId))
            }
        }
        NotificationType.NEW_CHAT_MESSAGE -> {
            val otherUserId = notification.sender?.id
            if (otherUserId != null) {
                // The chat route takes the sender's id together with the notification's entityId.
                navController.navigate(Screen.Chat.createRoute(otherUserId, notification.entityId))
            }
        }
        NotificationType.COMMUNITY_JOIN_REQUEST -> {
            // Join requests open the community by communityId. A null communityId only logs a
            // warning.
            notification.communityId?.let { commId ->
                navController.navigate(Screen.CommunityDetail.createRoute(commId))
                Log.d("NotificationClick", "Navigating to CommunityDetail for join request: $commId")
            } ?: run {
                Log.w("NotificationClick", "Missing communityId for COMMUNITY_JOIN_REQUEST: ${notification.id}")
            }
        }
        // Approval and rejection share the same destination, the community page, and differ only
        // in the icon drawn for the row.
        NotificationType.COMMUNITY_REQUEST_APPROVED, NotificationType.COMMUNITY_REQUEST_REJECTED -> {
            notification.communityId?.let { commId ->
                navController.navigate(Screen.CommunityDetail.createRoute(commId))
                Log.d("NotificationClick", "Navigating to CommunityDetail for request approval/rejection: $commId")
            } ?: run {
                Log.w("NotificationClick", "Missing communityId for community approval/rejection: ${notification.id}")
            }
        }
        else -> {}
    }
}
