/*
 * Shows a scrollable list of conversation previews from ConversationsListViewModel under a dark
 * top bar, and opens a chat route when a row is tapped. The screen collects the view model's
 * uiState, asks for a load each time it enters composition, and picks skeleton rows, an
 * empty-state message or the real list from isLoading and whether conversations is empty. Each row
 * combines a circular avatar loaded by Coil, the other participant's name, a relative timestamp
 * and a one-line last-message preview. An error in uiState is shown as a toast, after which the
 * screen asks the view model to clear it.
 */
package com.example.regretify.ui.theme.screens.conversation

import android.content.Context
import android.widget.Toast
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.example.regretify.RegretifyApplication
import com.example.regretify.models.domain.ConversationPreview
import com.example.regretify.ui.theme.components.BackNavigationIcon
import com.example.regretify.ui.theme.navigation.Screen
import com.example.regretify.utils.formatTimestampRelative
import com.example.regretify.viewmodel.ConversationsListViewModel
import com.example.regretify.viewmodel.ViewModelFactory

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConversationsListScreen(
    app: RegretifyApplication,
    navController: NavController
) {
    // viewModel() returns the instance already held by the current ViewModelStoreOwner and uses
    // the factory only when none exists yet, which is why a list loaded earlier is still there
    // when the screen comes back.
    val viewModel: ConversationsListViewModel = viewModel(factory = ViewModelFactory(app))
    // The delegate reads the latest state on each access, and any new emission recomposes the
    // parts of the screen that read uiState.
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current

    // --- EFFECT: Load conversations when the screen is entered ---
    LaunchedEffect(Unit) {
        // The list is cached in the view model, so the loading indicator is requested only when
        // nothing is cached yet. Coming back to a filled list reloads silently.
        // LaunchedEffect(Unit) runs once each time the screen enters composition, not on every
        // recomposition.
        viewModel.loadConversations(showLoading = uiState.conversations.isEmpty())
    }

    // The back icon sits in the actions slot, so it is drawn at the end of the bar rather than in
    // the navigation slot.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { ConversationsTitle() },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = Color(0xFF111827),
                    titleContentColor = Color.White,
                    actionIconContentColor = Color.White
                ),
                actions = { BackNavigationIcon(navController) }
            )
        }
    ) { paddingValues ->
        Box(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            // Branch order matters. For example, isLoading true with 0 items shows skeletons,
            // isLoading false with 0 items shows the empty text, and isLoading true with 3 items
            // falls to else, so a silent refresh keeps the current list visible.
            when {
                uiState.isLoading && uiState.conversations.isEmpty() -> {
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        // The skeleton count is fixed and does not depend on how many
                        // conversations will arrive.
                        items(8) { // Show 8 skeleton loaders
                            ConversationSkeletonItem()
                        }
                    }
                }

                uiState.conversations.isEmpty() && !uiState.isLoading -> {
                    Text(
                        "No conversations yet. Start a chat with a friend!",
                        modifier = Modifier.align(Alignment.Center).padding(32.dp),
                        textAlign = TextAlign.Center
                    )
                }

                else -> {
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        // Keying rows by id lets Compose keep each row's state when a reload
                        // reorders the list. LazyColumn throws if two items share a key, so ids
                        // must be unique within the list.
                        items(
                            items = uiState.conversations,
                            key = { it.id }
                        ) { conversation ->
                            ConversationListItem(
                                conversation = conversation,
                                onClick = {
                                    navController.navigate(
                                        Screen.Chat.createRoute(conversation.otherParticipantId, conversation.id)
                                    )
                                }
                            )
                        }
                    }
                }
            }

            // The effect is keyed on the message text. It runs again only when the text changes or
            // when this block leaves composition and later returns. It sits outside the when, so
            // errors are reported in every branch.
            uiState.error?.let { error ->
                LaunchedEffect(error) {
                    showConversationError(context, error, viewModel)
                }
            }
        }
    }
}

@Composable
fun ConversationListItem(
    conversation: ConversationPreview,
    onClick: () -> Unit
) {
    // clickable comes before padding, so the touch target and ripple cover the padded area as well
    // as the content.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        UserAvatar(
            avatarUrl = conversation.otherParticipantAvatar,
            modifier = Modifier.size(56.dp)
        )
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all the width left after the 56dp avatar and the 12dp
        // spacer.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // SpaceBetween pushes the timestamp to the right edge, with the name on the left.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    conversation.otherParticipantName,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    formatTimestampRelative(conversation.lastMessageTimestamp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Spacer(Modifier.height(2.dp))
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The prefix appears only when the sender name is exactly "You". The comparison is
                // case-sensitive.
                if (conversation.lastMessageSenderName == "You") {
                    Text(
                        "You: ",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 1
                    )
                }
                // Only null is replaced. An empty string is shown as it is.
                val messageText = conversation.lastMessageText ?: "..." // Fallback for null text
                // weight(1f, fill = false) caps the message at the width left after the optional
                // prefix, so long text ends in an ellipsis instead of pushing the prefix out. A
                // short message still takes only its own width.
                Text(
                    messageText,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    modifier = Modifier.weight(1f, fill = false)
                )
            }
        }
    }
}

@Composable
fun UserAvatar(avatarUrl: String?, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // A null, empty or whitespace-only URL such as "  " becomes null, so no request is made for a
    // blank address.
    val validAvatarUrl = if (!avatarUrl.isNullOrBlank()) avatarUrl else null

    // With null data, the Coil request fails and the error drawable is shown. That drawable is the
    // same launcher foreground used as the placeholder, so a missing avatar and one still loading
    // look alike.
    AsyncImage(
        model = ImageRequest.Builder(context)
            .data(validAvatarUrl)
            .placeholder(com.example.regretify.R.drawable.ic_launcher_foreground)
            .error(com.example.regretify.R.drawable.ic_launcher_foreground)
            .crossfade(true)
            .build(),
        contentDescription = "Avatar",
        modifier = modifier.clip(CircleShape),
        contentScale = ContentScale.Crop
    )
}

@Composable
fun ConversationsTitle() {
    Text("Messages", fontWeight = FontWeight.Bold)
}

// Grey placeholder shaped like a ConversationListItem, shown while the first load runs.
@Composable
fun ConversationSkeletonItem() {
    val placeholder = Color.Gray.copy(alpha = 0.3f)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // These sizes match the real row's 56dp avatar and 12dp spacer, so the layout does not
        // shift when the data arrives.
        Box(modifier = Modifier.size(56.dp).clip(CircleShape).background(placeholder))
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            // The two bars take 40% and 80% of the column width to suggest a short name line and a
            // longer message line.
            Box(modifier = Modifier.fillMaxWidth(0.4f).height(16.dp).clip(RoundedCornerShape(4.dp)).background(placeholder))
            Spacer(Modifier.height(8.dp))
            Box(modifier = Modifier.fillMaxWidth(0.8f).height(14.dp).clip(RoundedCornerShape(4.dp)).background(placeholder))
        }
    }
}

/**
 * This is a plain function called from the LaunchedEffect coroutine, which runs on the
 * composition's main thread as Toast needs. The toast is created from the message before
 * clearError is called, so clearing the error cannot change the text that is shown.
 */
fun showConversationError(context: Context, error: String, viewModel: ConversationsListViewModel) {
    Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
    viewModel.clearError()
}
