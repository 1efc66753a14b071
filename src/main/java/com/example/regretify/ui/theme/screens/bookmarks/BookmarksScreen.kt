/*
 * Screen that gets a BookmarksViewModel from ViewModelFactory, collects its uiState and shows a
 * spinner, an empty message or a lazy list of RegretItem rows. Each row sends item and comment
 * taps to the regret's detail route and author taps to the profile route, shares through
 * shareRegret, and forwards reaction and bookmark presses to the view model. Errors are shown as a
 * long toast and then cleared.
 */
package com.example.regretify.ui.theme.screens.bookmarks

import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.example.regretify.RegretifyApplication
import com.example.regretify.ui.theme.components.BackNavigationIcon
import com.example.regretify.ui.theme.components.RegretItem
import com.example.regretify.ui.theme.components.shareRegret
import com.example.regretify.ui.theme.navigation.Screen
import com.example.regretify.viewmodel.BookmarksViewModel
import com.example.regretify.viewmodel.ViewModelFactory

// The regrets I bookmarked. The bookmark button removes one; a tap opens its detail page.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BookmarksScreen(app: RegretifyApplication, navController: NavController) {
    // The factory supplies the application to the view model; viewModel() returns the same
    // instance across recompositions.
    val viewModel: BookmarksViewModel = viewModel(factory = ViewModelFactory(app))
    val state by viewModel.uiState.collectAsState()
    val context = LocalContext.current

    // clearError() resets the key to null, so a message is toasted once and a later identical
    // error still retriggers the effect.
    LaunchedEffect(state.error) {
        state.error?.let { error ->
            Toast.makeText(context, error, Toast.LENGTH_LONG).show()
            viewModel.clearError()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Bookmarks") },
                navigationIcon = { BackNavigationIcon(navController) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF111827),
                    titleContentColor = Color.White,
                    navigationIconContentColor = Color.White
                )
            )
        }
    ) { paddingValues ->
        Box(modifier = Modifier.padding(paddingValues).fillMaxSize()) {
            // Loading takes precedence: existing bookmarks are hidden while isLoading is true.
            if (state.isLoading) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
            } else if (state.bookmarks.isEmpty()) {
                Text("No bookmarks yet.", color = Color.White, modifier = Modifier.align(Alignment.Center))
            } else {
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // Keyed by regret id so removing one bookmark keeps the other rows' state;
                    // every row passes isBookmarked = true and currentUserId = null, and
                    // userReactions gives null for a regret with no entry.
                    items(items = state.bookmarks, key = { it.id }) { regret ->
                        RegretItem(
                            regret = regret,
                            authorAvatarUrl = regret.author.avatar,
                            currentUserId = null,
                            onItemClick = { navController.navigate(Screen.RegretDetail.createRoute(it.id)) },
                            onCommentClick = { navController.navigate(Screen.RegretDetail.createRoute(it.id)) },
                            onAuthorClick = { authorId -> navController.navigate(Screen.UserProfile.createRoute(authorId)) },
                            onShareClick = { shareRegret(context, it) },
                            userReaction = state.userReactions[regret.id],
                            onReactClick = viewModel::toggleReaction,
                            onBookmarkClick = viewModel::toggleBookmark,
                            isBookmarked = true
                        )
                    }
                }
            }
        }
    }
}
