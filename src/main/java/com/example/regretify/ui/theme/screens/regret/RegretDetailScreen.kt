/*
 * Shows one regret with its threaded comments and a bottom bar for writing a comment or a reply.
 * RegretDetailScreen gets the logged-in user's id from AuthViewModel and gets a
 * RegretDetailViewModel for the given regret id. It collects that view model's uiState and hands
 * parts of it to RegretHeader, renderCommentNodes and whichever input section is showing. User
 * actions go back to the view model as method references, except deletion, which calls the
 * application's regret repository directly. Two LaunchedEffects watch the state: one closes the
 * screen when regretDeleted becomes true, the other shows each new error as a toast.
 */
package com.example.regretify.ui.theme.screens.regret

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import com.example.regretify.RegretifyApplication
import com.example.regretify.models.domain.Comment
import com.example.regretify.ui.theme.components.BackNavigationIcon
import com.example.regretify.ui.theme.components.CommentItem
import com.example.regretify.ui.theme.components.DeleteRegretDialog
import com.example.regretify.ui.theme.components.RegretItem
import com.example.regretify.ui.theme.components.shareRegret
import com.example.regretify.ui.theme.navigation.Screen
import com.example.regretify.utils.ResultWrapper
import com.example.regretify.viewmodel.AuthViewModel
import com.example.regretify.viewmodel.CommentNode
import com.example.regretify.viewmodel.RegretDetailState
import com.example.regretify.viewmodel.RegretDetailViewModel
import com.example.regretify.viewmodel.ViewModelFactory
import com.example.regretify.viewmodel.createViewModelFactory
import kotlinx.coroutines.launch

/**
 * Opting in is needed because TopAppBar is experimental Material3 API. A null regretId shows an
 * error and leaves the screen. Otherwise the screen builds a detail view model for that id and
 * draws everything from its uiState.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RegretDetailScreen(
    app: RegretifyApplication,
    navController: NavController,
    outerNavController: NavHostController,
    regretId: String?
) {
    val context = LocalContext.current

    val authViewModel: AuthViewModel = viewModel(factory = ViewModelFactory(app))
    val authState by authViewModel.screenState.collectAsState()
    // Null when nobody is logged in; RegretHeader passes it on to RegretItem as currentUserId.
    val loggedInUserId = authState.loggedInUser?.id

    // The return stops composition before a detail view model is created without an id. The effect
    // is keyed on Unit, so the toast and popBackStack run once for this entry into composition,
    // not on every recomposition.
    if (regretId == null) {
        Text("Error: Regret ID not provided.", modifier = Modifier.padding(16.dp))
        LaunchedEffect(Unit) {
            Toast.makeText(context, "Error loading regret.", Toast.LENGTH_SHORT).show()
            navController.popBackStack()
        }
        return
    }

    // The key contains the regret id, so each regret gets its own view model instead of reusing
    // one built from another regret's factory map. The factory receives the id under the
    // "regretId" entry.
    val viewModel: RegretDetailViewModel = viewModel(
        key = "detail_$regretId",
        factory = createViewModelFactory(app, mapOf("regretId" to regretId))
    )
    val state by viewModel.uiState.collectAsState()

    // Keyed on the flag, so the effect restarts when it changes; the toast and pop happen only
    // when it becomes true.
    LaunchedEffect(state.regretDeleted) {
        if (state.regretDeleted) {
            Toast.makeText(context, "This regret was deleted.", Toast.LENGTH_LONG).show()
            navController.popBackStack()
        }
    }
    // Restarts whenever the error value changes. Once the regret is deleted, the error is neither
    // toasted nor cleared, so the deletion toast is the only message shown.
    LaunchedEffect(state.error) {
        state.error?.let { error ->
            if (!state.regretDeleted) {
                Toast.makeText(context, error, Toast.LENGTH_LONG).show()
                viewModel.clearError()
            }
        }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { RegretDetailTitle() },
                navigationIcon = { BackNavigationIcon(navController = navController) },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = Color(0xFF111827),
                    titleContentColor = Color.White,
                    actionIconContentColor = Color.White
                )
            )
        }
    ) { paddingValues ->
        Column(modifier = Modifier.fillMaxSize().padding(paddingValues).consumeWindowInsets(paddingValues)) {
            // weight(1f) gives the list only the height left after the input bar, which keeps the
            // bar pinned under it.
            LazyColumn(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(bottom = 8.dp)
            ) {
                // While the regret is null this key reads "regret_header_null", so the header item
                // gets a new identity once the regret loads.
                item(key = "regret_header_${state.regret?.id}") {
                    RegretHeader(app, state, loggedInUserId, navController, context, viewModel)
                }

                // The loading row appears only when no comments are present yet. Comment rows stay
                // on screen while the comments reload.
                if (state.isLoadingComments && state.structuredComments.isEmpty()) {
                    item(key = "comments_loading"){ CommentsLoading() }
                }
                else if (state.structuredComments.isEmpty() && !state.isLoadingComments) {
                    item(key = "comments_empty") { NoComments() }
                }
                else {
                    renderCommentNodes(
                        nodes = state.structuredComments,
                        onReplyClicked = viewModel::startReplying,
                        onAuthorClicked = { authorId -> navController.navigate(Screen.UserProfile.createRoute(authorId)) }
                    )
                }
            }

            // The reply bar replaces the comment bar while a comment is selected for reply. Both
            // bars send through postCommentOrReply, so whether a comment or a reply gets posted
            // depends on the view model's state, not on which bar is showing.
            if (state.replyingToComment != null) {
                ReplyInputSection(
                    replyingToUsername = state.replyingToComment!!.author.displayName,
                    text = state.replyInputText,
                    onTextChange = viewModel::onReplyInputChange,
                    onSendClick = viewModel::postCommentOrReply,
                    onCancelClick = viewModel::cancelReplying,
                    isSending = state.isPostingReply,
                    error = state.postReplyError,
                    modifier = Modifier.fillMaxWidth().imePadding()
                )
            } else {
                CommentInputSection(
                    text = state.commentInputText,
                    onTextChange = viewModel::onCommentInputChange,
                    onSendClick = viewModel::postCommentOrReply,
                    isSending = state.isPostingComment,
                    error = state.postCommentError,
                    modifier = Modifier.fillMaxWidth().imePadding()
                )
            }
        }
    }
}

// Flattens the comment tree into lazy list items, replies following their parent.
private fun LazyListScope.renderCommentNodes(
    nodes: List<CommentNode>,
    onReplyClicked: (Comment) -> Unit,
    onAuthorClicked: (String) -> Unit
) {
    // Each node is emitted before its replies, depth first, so a reply follows its parent and
    // comes before the parent's next sibling. For example, A with reply B, followed by C, is
    // listed as A, B, C. Keys come from comment ids, so ids must be unique across the whole tree,
    // because LazyColumn rejects duplicate keys.
    nodes.forEach { node ->
        item(key = "comment_${node.comment.id}") {
            // Indentation uses the depth already stored on the node; nothing is recalculated here.
            CommentItem(
                comment = node.comment,
                depth = node.depth,
                onReplyClick = onReplyClicked,
                onAuthorClick = onAuthorClicked
            )
        }
        // Leaf nodes end the recursion here.
        if (node.replies.isNotEmpty()) {
            renderCommentNodes(node.replies, onReplyClicked, onAuthorClicked)
        }
    }
}

@Composable
fun CommentInputSection(
    text: String,
    onTextChange: (String) -> Unit,
    onSendClick: () -> Unit,
    isSending: Boolean,
    error: String?,
    modifier: Modifier = Modifier
) {
    // May be null when no software keyboard controller is available, hence the safe calls below.
    val keyboardController = LocalSoftwareKeyboardController.current
    Surface(modifier = modifier, tonalElevation = 3.dp) {
        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            // Disabled while sending, so the text can't change during a post.
            OutlinedTextField(
                value = text,
                onValueChange = onTextChange,
                modifier = Modifier.fillMaxWidth(),
                enabled = !isSending,
                placeholder = { CommentInputPlaceholder() },
                trailingIcon = {
                    SendCommentIcon(
                        onClick = onSendClick,
                        isSending = isSending,
                        textIsEmpty = text.isBlank()
                    )
                },
                isError = error != null,
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Sentences,
                    imeAction = ImeAction.Send
                ),
                keyboardActions = KeyboardActions(
                    onSend = {
                        if (!isSending && text.isNotBlank()) {
                            // The IME send action skips the disabled send button, so it checks the
                            // same conditions itself. The keyboard is hidden only when a send
                            // actually happens.
                            onSendClick()
                            keyboardController?.hide()
                        }
                    }
                ),
                maxLines = 4
            )
            // A non-null error also turns the field red through isError above.
            if (error != null) {
                Text(
                    text = error,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(start = 4.dp, top = 2.dp)
                )
            }
        }
    }
}

@Composable
fun ReplyInputSection(
    replyingToUsername: String,
    text: String,
    onTextChange: (String) -> Unit,
    onSendClick: () -> Unit,
    onCancelClick: () -> Unit,
    isSending: Boolean,
    error: String?,
    modifier: Modifier = Modifier
) {
    // Works like CommentInputSection, adding a header with the target's name and a cancel button,
    // on a surfaceVariant background so it looks different from the normal comment bar.
    val keyboardController = LocalSoftwareKeyboardController.current
    Surface(
        modifier = modifier,
        color = MaterialTheme.colorScheme.surfaceVariant,
        tonalElevation = 3.dp
    ) {
        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(
                    text = "Replying to @$replyingToUsername",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // The 24.dp size keeps the button compact so the header row stays short.
                IconButton(onClick = onCancelClick, modifier = Modifier.size(24.dp)) {
                    CancelReplyIcon()
                }
            }
            OutlinedTextField(
                value = text,
                onValueChange = onTextChange,
                modifier = Modifier.fillMaxWidth(),
                enabled = !isSending,
                placeholder = { ReplyInputPlaceholder() },
                trailingIcon = {
                    SendReplyIcon(
                        onClick = onSendClick,
                        isSending = isSending,
                        textIsEmpty = text.isBlank()
                    )
                },
                isError = error != null,
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Sentences,
                    imeAction = ImeAction.Send
                ),
                keyboardActions = KeyboardActions(
                    onSend = {
                        if (!isSending && text.isNotBlank()) {
                            // Same guard as the comment bar: nothing is sent while a post is
                            // running or the text is blank.
                            onSendClick()
                            keyboardController?.hide()
                        }
                    }
                ),
                maxLines = 4
            )
            if (error != null) {
                Text(
                    text = error,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(start = 4.dp, top = 2.dp)
                )
            }
        }
    }
}

@Composable
fun RegretDetailTitle() {
    Text("Regret")
}

// The regret itself, drawn with the feed's RegretItem; reactions and bookmark go to the detail view
// model, which holds them for this regret.
@Composable
fun RegretHeader(
    app: RegretifyApplication,
    state: RegretDetailState,
    loggedInUserId: String?,
    navController: NavController,
    context: Context,
    viewModel: RegretDetailViewModel
) {
    // The dialog flag is remembered only while the header item stays in composition. The coroutine
    // scope is tied to that composition too, so leaving the screen cancels a delete request that
    // is still running.
    var showDeleteDialog by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val regret = state.regret
    // Until the regret arrives, the header shows a spinner while loading and nothing otherwise.
    // The comment list below still renders on its own.
    if (regret == null) {
        if (state.isLoadingRegret) CommentsLoading()
        return
    }
    RegretItem(
        regret = regret,
        authorAvatarUrl = regret.author.avatar,
        currentUserId = loggedInUserId,
        onAuthorClick = { authorId -> navController.navigate(Screen.UserProfile.createRoute(authorId)) },
        onEditClick = { navController.navigate(Screen.EditRegret.createRoute(it.id)) },
        onShareClick = { shareRegret(context, it) },
        onDeleteClick = { showDeleteDialog = true },
        userReaction = state.userReaction,
        onReactClick = { _, type -> viewModel.toggleReaction(type) },
        onBookmarkClick = { viewModel.toggleBookmark() },
        isBookmarked = state.isBookmarked
    )
    // Once deleted, the regret_deleted event sets regretDeleted and the screen closes itself.
    if (showDeleteDialog) {
        // The dialog is closed before the coroutine starts, so it disappears at once instead of
        // waiting for the repository.
        DeleteRegretDialog(
            onConfirm = {
                showDeleteDialog = false
                scope.launch {
                    // Deletion goes to the repository, not through the view model. Only a failure
                    // is handled here, with a toast showing the result's message.
                    val result = app.regretRepository.deleteRegret(regret.id)
                    if (result is ResultWrapper.Error) Toast.makeText(context, "Failed to delete: ${result.message}", Toast.LENGTH_SHORT).show()
                }
            },
            onDismiss = { showDeleteDialog = false }
        )
    }
}

@Composable
fun CommentsLoading() {
    // Also used for the header while the regret loads, so both spinners look the same.
    Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}

@Composable
fun NoComments() {
    Text(
        "No comments yet. Be the first to comment.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(16.dp)
    )
}

@Composable
fun CommentInputPlaceholder() {
    Text("Add a comment...")
}

@Composable
fun ReplyInputPlaceholder() {
    Text("Write a reply...")
}

@Composable
fun CancelReplyIcon() {
    Icon(Icons.Default.Close, contentDescription = "Cancel reply")
}

// A spinner while sending; otherwise a send button that stays disabled for blank text.
@Composable
fun SendCommentIcon(onClick: () -> Unit, isSending: Boolean, textIsEmpty: Boolean) {
    // The 24.dp spinner fits the trailing-icon slot the button would otherwise fill.
    if (isSending) {
        CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
    } else {
        IconButton(onClick = onClick, enabled = !textIsEmpty) {
            Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send")
        }
    }
}

@Composable
fun SendReplyIcon(onClick: () -> Unit, isSending: Boolean, textIsEmpty: Boolean) =
    SendCommentIcon(onClick, isSending, textIsEmpty)

// Counts ancestors by following parent ids, capped at maxDepth.
private fun calculateCommentDepth(
    comment: Comment,
    commentsById: Map<String, Comment>,
    maxDepth: Int = 10
): Int {
    // Each pass moves up one parent. For example, C with parent B and B with parent A gives 2. If
    // a parent id isn't in commentsById, the lookup gives null and the loop stops after counting
    // that one level. The maxDepth cap also ends a cycle such as A↔B at 10.
    var currentDepth = 0
    var parentId: String? = comment.parentId
    while (parentId != null && currentDepth < maxDepth) {
        currentDepth++
        parentId = commentsById[parentId]?.parentId
    }
    return currentDepth
}
