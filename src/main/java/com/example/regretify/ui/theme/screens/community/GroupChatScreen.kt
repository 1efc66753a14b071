/*
 * Shows a community's group chat, driven by one UI state from a GroupChatViewModel keyed by the
 * community id. That state holds the messages, loading flags, error and input text, and everything
 * drawn here reads from it. The message list fills the height above an input row. It opens with a
 * header item for paging older messages and draws each message through GroupMessageItem. Two
 * effects react to the state: one scrolls when the newest message changes, and the other shows an
 * error as a toast. User actions go straight back to the view model: loading older pages, editing
 * the input and sending.
 */
package com.example.regretify.ui.theme.screens.community

import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.example.regretify.RegretifyApplication
import com.example.regretify.ui.theme.components.BackNavigationIcon
import com.example.regretify.ui.theme.components.GroupMessageItem
import com.example.regretify.ui.theme.navigation.Screen
import com.example.regretify.viewmodel.GroupChatViewModel
import com.example.regretify.viewmodel.createViewModelFactory

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupChatScreen(app: RegretifyApplication, navController: NavController, communityId: String) {
    // The key gives each community its own view model instance, so opening another community does
    // not reuse this one's messages. The factory receives the id through the map.
    val viewModel: GroupChatViewModel = viewModel(
        key = "group_chat_$communityId",
        factory = createViewModelFactory(app, mapOf("communityId" to communityId))
    )
    val state by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    val listState = rememberLazyListState()

    // Messages are oldest first; a new last message (sent, received or first page) scrolls to it,
    // while an older page added at the top does not.
    LaunchedEffect(state.messages.lastOrNull()?.pseudoId) {
        // Item 0 is always the header item, so messages sit at indices 1..size and the last one is
        // at index size. With 20 messages the list scrolls to index 20.
        if (state.messages.isNotEmpty()) listState.scrollToItem(state.messages.size)
    }
    LaunchedEffect(state.error) {
        // The effect also runs when error changes to null, and let skips that case; only a
        // non-null error shows a toast before clearError is called.
        state.error?.let { error ->
            Toast.makeText(context, error, Toast.LENGTH_LONG).show()
            viewModel.clearError()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Group Chat") },
                navigationIcon = { BackNavigationIcon(navController) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF111827),
                    titleContentColor = Color.White,
                    navigationIconContentColor = Color.White
                )
            )
        }
    ) { paddingValues ->
        Column(modifier = Modifier.padding(paddingValues).fillMaxSize()) {
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // The spinner replaces the list only for the first load. Once any message is
                // shown, loading history keeps the list on screen.
                if (state.isLoadingHistory && state.messages.isEmpty()) {
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                } else {
                    LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
                        // This header is emitted even when it draws nothing, which keeps the
                        // one-item offset that the scroll effect relies on.
                        item {
                            when {
                                state.isLoadingMore -> CenteredProgress(Modifier.padding(8.dp))
                                // The button appears only when the view model reports more pages
                                // and something is already loaded. With no messages and no paging
                                // in progress, the header stays empty.
                                state.canLoadMoreMessages && state.messages.isNotEmpty() -> Box(
                                    Modifier.fillMaxWidth(),
                                    contentAlignment = Alignment.Center
                                ) {
                                    TextButton(onClick = viewModel::loadMoreMessages) { Text("Load older messages") }
                                }
                            }
                        }
                        // Stable pseudoId keys let the list keep the visible message in place when
                        // an older page is prepended above it.
                        items(state.messages, key = { it.pseudoId }) { message ->
                            GroupMessageItem(
                                message = message,
                                onSenderClick = { id -> navController.navigate(Screen.UserProfile.createRoute(id)) },
                                currentUserAvatarUrl = null
                            )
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
                    placeholder = { Text("Message") },
                    modifier = Modifier.weight(1f)
                )
                // A blank or whitespace-only input disables sending.
                IconButton(onClick = viewModel::sendMessage, enabled = state.inputText.isNotBlank()) {
                    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send")
                }
            }
        }
    }
}
