/*
 * Runs a one-to-one chat on a ChatViewModel whose single UI state holds the recipient's name and
 * avatar, the conversation id, messages, loading flags, error and input text. Three effects watch
 * that state and the list. One returns to the newest message, one turns reaching the oldest loaded
 * message into a page request, and one shows errors in a snackbar before clearing them. The body
 * switches between a spinner, an empty hint and the message list. The input row sends through the
 * view model. ChatMessageItem draws each message as a bubble with its relative time.
 */
package com.example.regretify.ui.theme.screens.conversation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.example.regretify.RegretifyApplication
import com.example.regretify.models.domain.Message
import com.example.regretify.ui.theme.components.BackNavigationIcon
import com.example.regretify.utils.formatTimestampRelative
import com.example.regretify.viewmodel.ChatViewModel
import com.example.regretify.viewmodel.createViewModelFactory
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter

/**
 * One-to-one chat. With no conversationId the view model finds or creates the conversation with
 * recipientId. The list is drawn bottom-up (reverseLayout), so the newest message sits above the
 * input and scrolling up to the oldest loaded message asks for the next older page.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(
    app: RegretifyApplication,
    navController: NavController,
    recipientId: String,
    conversationId: String?
) {
    // The key includes both ids, so a different recipient or conversation gets its own instance. A
    // null conversationId enters the key as the text null, for example chat_u1_null.
    val viewModel: ChatViewModel = viewModel(
        key = "chat_${recipientId}_$conversationId",
        factory = createViewModelFactory(app, mapOf("recipientId" to recipientId, "conversationId" to conversationId))
    )
    val state by viewModel.uiState.collectAsState()
    val listState = rememberLazyListState()
    val snackbarHostState = remember { SnackbarHostState() }

    // A new newest message (sent or received) brings the list back to the bottom.
    LaunchedEffect(state.messages.lastOrNull()?.id) {
        // Index 0 is the newest message because the items are fed in reverse. The scroll runs only
        // when the newest id changes, not when older pages are added at the far end.
        if (state.messages.isNotEmpty()) listState.animateScrollToItem(0)
    }

    // The oldest loaded message is the last item of the reversed list; once it is visible, the
    // next older page is requested (the view model ignores the call while loading or at the end).
    LaunchedEffect(listState) {
        // Reading layoutInfo inside snapshotFlow emits on every layout change. The filter skips
        // layouts with no items. The comparison drops emissions where neither the last visible
        // index nor the item count changed, so scrolling within the same items does not repeat the
        // call.
        snapshotFlow { listState.layoutInfo }
            .filter { it.totalItemsCount > 0 }
            .distinctUntilChanged { old, new ->
                old.visibleItemsInfo.lastOrNull()?.index == new.visibleItemsInfo.lastOrNull()?.index &&
                    old.totalItemsCount == new.totalItemsCount
            }
            .collect { layoutInfo ->
                val lastVisible = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
                // Example: 30 messages give indices 0..29, so a last visible index of 29 triggers
                // a load. When the spinner item is added, the count becomes 31, and seeing it at
                // index 30 triggers again. The fallback of -1 could only pass with a count of 0,
                // which the filter already excludes.
                if (lastVisible >= layoutInfo.totalItemsCount - 1) viewModel.loadMoreMessages()
            }
    }

    state.error?.let { error ->
        LaunchedEffect(error) {
            // showSnackbar suspends until the snackbar is dismissed or times out, so clearError
            // runs only afterwards. A different error changes the key and restarts the effect,
            // cancelling the one in progress.
            snackbarHostState.showSnackbar(error)
            viewModel.clearError()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        UserAvatar(avatarUrl = state.recipientAvatar, modifier = Modifier.size(36.dp))
                        Spacer(Modifier.width(10.dp))
                        // A missing username shows an empty title rather than a placeholder.
                        Text(state.recipientUsername ?: "", fontWeight = FontWeight.SemiBold)
                    }
                },
                navigationIcon = { BackNavigationIcon(navController) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF111827),
                    titleContentColor = Color.White,
                    navigationIconContentColor = Color.White
                )
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { paddingValues ->
        Column(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // The spinner covers both finding the conversation and loading its history, but
                // only while there is nothing to show. Once messages exist, loading keeps the list
                // visible.
                if ((state.isLoadingConversationId || state.isLoadingHistory) && state.messages.isEmpty()) {
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                } else if (state.messages.isEmpty()) {
                    Text(
                        "No messages yet. Say hello!",
                        modifier = Modifier.align(Alignment.Center).padding(32.dp),
                        color = Color.White
                    )
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = listState,
                        reverseLayout = true
                    ) {
                        // Feeding the messages newest first makes index 0 the newest message,
                        // which both effects above rely on. Message ids as keys keep each item's
                        // identity when pages are added.
                        items(items = state.messages.asReversed(), key = { it.id }) { message ->
                            ChatMessageItem(message)
                        }
                        // Drawn above the oldest message while an older page loads.
                        if (state.isLoadingMore) {
                            // This item is added after the messages, so it takes the last index,
                            // which the paging effect also counts as reaching the end.
                            item {
                                Box(modifier = Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) {
                                    CircularProgressIndicator(modifier = Modifier.size(24.dp))
                                }
                            }
                        }
                    }
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                OutlinedTextField(
                    value = state.inputText,
                    onValueChange = viewModel::onInputTextChanged,
                    placeholder = { Text("Type a message...") },
                    modifier = Modifier.weight(1f),
                    maxLines = 4
                )
                // Sending needs both non-blank text and a non-blank conversation id, so the button
                // stays disabled until the view model has a conversation.
                IconButton(
                    onClick = viewModel::sendMessage,
                    enabled = state.inputText.isNotBlank() && !state.conversationId.isNullOrBlank()
                ) {
                    Icon(Icons.Filled.Send, contentDescription = "Send", tint = Color.White)
                }
            }
        }
    }
}

// Own messages sit at the end in a primary bubble; the other side's at the start.
@Composable
private fun ChatMessageItem(message: Message) {
    val isOwn = message.isSentByCurrentUser
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = if (isOwn) Arrangement.End else Arrangement.Start
    ) {
        Column(horizontalAlignment = if (isOwn) Alignment.End else Alignment.Start) {
            // The bubble is capped at 280 dp. Its top corner on the sender's side is 4 dp instead
            // of 16 dp, pointing toward that side.
            Surface(
                modifier = Modifier.widthIn(max = 280.dp),
                shape = RoundedCornerShape(
                    topStart = if (isOwn) 16.dp else 4.dp,
                    topEnd = if (isOwn) 4.dp else 16.dp,
                    bottomStart = 16.dp,
                    bottomEnd = 16.dp
                ),
                color = if (isOwn) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant
            ) {
                Text(
                    text = message.text,
                    color = if (isOwn) Color.White else MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)
                )
            }
            // The relative timestamp sits under the bubble, aligned to the same side by the
            // column's alignment.
            Text(
                formatTimestampRelative(message.timestamp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}
