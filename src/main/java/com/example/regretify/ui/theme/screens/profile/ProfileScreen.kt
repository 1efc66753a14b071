/*
 * Shows the signed-in user's own profile from ProfileViewModel's uiState: a header with Edit
 * profile, then the user's regrets, each able to open, edit, share, react, bookmark or delete. The
 * profile data is reloaded every time the lifecycle owner resumes. Errors reported in the state
 * are shown once as a toast and then handed back to the view model to clear. Deleting is a
 * two-step flow: a regret's delete click stores it in local state, which shows a dialog, and
 * confirming calls the regret repository and then refreshes the profile data.
 */
package com.example.regretify.ui.theme.screens.profile

import android.widget.Toast
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import com.example.regretify.RegretifyApplication
import com.example.regretify.models.domain.FriendshipStatus
import com.example.regretify.models.domain.Regret
import com.example.regretify.ui.theme.components.DeleteRegretDialog
import com.example.regretify.ui.theme.components.RegretItem
import com.example.regretify.ui.theme.components.shareRegret
import com.example.regretify.ui.theme.navigation.Screen
import com.example.regretify.utils.ResultWrapper
import com.example.regretify.viewmodel.AuthViewModel
import com.example.regretify.viewmodel.ProfileViewModel
import com.example.regretify.viewmodel.ViewModelFactory
import kotlinx.coroutines.launch

// The signed-in user's own profile: header, own regrets, Edit profile and Log out.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(
    app: RegretifyApplication,
    authViewModel: AuthViewModel,
    navController: NavController,
    outerNavController: NavHostController
) {
    // The factory is only used when no ProfileViewModel exists yet for the current
    // ViewModelStoreOwner, so recompositions reuse the same instance and its state.
    val viewModel: ProfileViewModel = viewModel(factory = ViewModelFactory(app))
    // Each new uiState emission recomposes the screen; all branches below read from this one
    // snapshot.
    val state by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the regret awaiting delete confirmation; null means no dialog is shown.
    var regretToDelete by remember { mutableStateOf<Regret?>(null) }

    // Reload whenever the screen is shown again, e.g. after Edit Profile.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so the observer is registered again only if the owner changes.
    // The effect's last expression is what Compose runs when the owner changes or the screen
    // leaves composition.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.refreshProfileData()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ProfileLifecycleDisposable(lifecycleOwner, observer)
    }

    // Keyed on the error value, so the toast fires when the value changes rather than on every
    // recomposition, and the view model is then asked to clear it.
    LaunchedEffect(state.error) {
        if (state.error != null) {
            Toast.makeText(context, state.error, Toast.LENGTH_SHORT).show()
            viewModel.clearError()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(state.user?.username ?: "Profile") },
                actions = {
                    IconButton(onClick = { authViewModel.logout() }) {
                        Icon(Icons.Default.Logout, contentDescription = "Log out")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF111827),
                    titleContentColor = Color.White,
                    actionIconContentColor = Color.White
                )
            )
        }
    ) { paddingValues ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = paddingValues.calculateTopPadding()),
            contentPadding = PaddingValues(bottom = 16.dp)
        ) {
            // The branches cover three cases. With no user yet and loading under way, a spinner is
            // shown. With a user present, the profile is shown even if a reload is running, so a
            // refresh on resume keeps the old content instead of flashing a spinner. With no user
            // and no loading, "Profile not found" is shown.
            val user = state.user
            if (state.isLoadingProfile && user == null) {
                item { CenteredProgressIndicator() }
            } else if (user != null) {
                // The key includes the user id, so a different user gets a fresh header item
                // instead of reusing the old one's state.
                item(key = "profile_header_${user.id}") {
                    PublicProfileHeaderRevised(
                        user = user,
                        isOwnProfile = true,
                        friendshipStatus = FriendshipStatus.SELF,
                        friendshipId = null,
                        onEditProfileClick = { navController.navigate(Screen.EditProfile.route) },
                        onSendRequestClick = {},
                        onCancelRequestClick = {},
                        onAcceptRequestClick = {},
                        onRemoveFriendClick = {},
                        onMessageClick = {},
                        navController = navController
                    )
                }
                item(key = "regrets_title") {
                    Text(
                        text = "Regrets",
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                        style = MaterialTheme.typography.titleMedium,
                        color = Color.White
                    )
                }
                // A spinner is shown only while regrets load and none are known yet. A reload over
                // an existing list keeps the list visible.
                if (state.isLoadingRegrets && state.userRegrets.isEmpty()) {
                    item(key = "regrets_loading") { CenteredProgressIndicator() }
                } else if (state.userRegrets.isEmpty()) {
                    item(key = "regrets_empty") { EmptyStateText(text = "You haven't posted any regrets yet.") }
                } else {
                    // Keys must be unique within the LazyColumn, so two regrets with the same id
                    // would make Compose throw. A regret with no entry in isBookmarkedMap counts
                    // as not bookmarked, and one missing from userReactions gets a null reaction.
                    items(items = state.userRegrets, key = { regret -> "regret_${regret.id}" }) { regret ->
                        RegretItem(
                            regret = regret,
                            authorAvatarUrl = regret.author.avatar,
                            currentUserId = user.id,
                            onItemClick = { navController.navigate(Screen.RegretDetail.createRoute(it.id)) },
                            onCommentClick = { navController.navigate(Screen.RegretDetail.createRoute(it.id)) },
                            onEditClick = { navController.navigate(Screen.EditRegret.createRoute(it.id)) },
                            onDeleteClick = { regretToDelete = it },
                            onShareClick = { shareRegret(context, it) },
                            userReaction = state.userReactions[regret.id],
                            onReactClick = viewModel::toggleReaction,
                            onBookmarkClick = viewModel::toggleBookmark,
                            isBookmarked = state.isBookmarkedMap[regret.id] == true
                        )
                    }
                }
            } else if (!state.isLoadingProfile) {
                // Reached only when loading has finished without producing a user.
                item { EmptyStateText(text = "Profile not found") }
            }
        }

        // The regret is captured here, so clearing regretToDelete first closes the dialog at once
        // while the delete still uses that regret's id.
        regretToDelete?.let { regret ->
            DeleteRegretDialog(
                onConfirm = {
                    regretToDelete = null
                    scope.launch {
                        // Any result other than Error counts as success and reloads the profile,
                        // which drops the deleted regret from the list. An Error only shows its
                        // message, and the list is left as it was.
                        when (val result = app.regretRepository.deleteRegret(regret.id)) {
                            is ResultWrapper.Error -> Toast.makeText(context, "Failed to delete: ${result.message}", Toast.LENGTH_SHORT).show()
                            else -> viewModel.refreshProfileData()
                        }
                    }
                },
                onDismiss = { regretToDelete = null }
            )
        }
    }
}
