/*
 * Renders a search page with a query field in the top bar, two tabs for regrets and users, and a
 * result list below them. SearchScreen gets a SearchViewModel through ViewModelFactory, collects
 * its uiState as a SearchState and passes that state to the title field and the list rows. Typing
 * calls viewModel.onQueryChange, and each new state that follows recomposes the page. The selected
 * tab is kept only in local remembered state, so switching tabs changes which result list is drawn
 * without calling the view model. Focus goes to the field once on entry, and the back icon hides
 * the keyboard before popping the back stack.
 */
package com.example.regretify.ui.theme.screens.search

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController

import com.example.regretify.RegretifyApplication
import com.example.regretify.models.domain.Regret
import com.example.regretify.models.domain.User
import com.example.regretify.ui.theme.navigation.Screen
import com.example.regretify.ui.theme.screens.conversation.UserAvatar
import com.example.regretify.utils.formatTimestampRelative
import com.example.regretify.viewmodel.SearchState
import com.example.regretify.viewmodel.SearchViewModel
import com.example.regretify.viewmodel.ViewModelFactory

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SearchScreen(
    app: RegretifyApplication,
    navController: NavController
) {
    // The viewModel call returns the same instance across recompositions of the same owner, so the
    // factory built from app is used only when the view model is first created.
    val viewModel: SearchViewModel = viewModel(factory = ViewModelFactory(app))
    // Each new SearchState emitted by uiState recomposes every part of the screen that reads
    // searchState.
    val searchState by viewModel.uiState.collectAsState()
    // The tab index starts at 0 (Regrets) and is held with remember, so each time the screen
    // enters composition it opens on the Regrets tab.
    var selectedTabIndex by remember { mutableStateOf(0) }
    // The order of this list fixes the meaning of the indexes: index 0 must stay Regrets and index
    // 1 must stay Users to match the branches of the when below.
    val tabs = listOf("Regrets", "Users")
    // The same remembered requester is attached to the TextField in SearchScreenTitle, and
    // requestFocus only works once that attachment exists.
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current

    // The Unit key runs this effect once when the screen enters composition, which is after the
    // TextField has received its focusRequester modifier, and not again on recomposition.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { SearchScreenTitle(viewModel, focusRequester, searchState) },
                navigationIcon = {
                    SearchScreenNavigationIcon(keyboardController, navController)
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF111827)
                )
            )
        }
    ) { paddingValues ->
        // Ensures content does NOT get cut off by system bars
        Column(
            modifier = Modifier
                .padding(paddingValues)
                .consumeWindowInsets(paddingValues),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            TabRow(selectedTabIndex = selectedTabIndex,
                containerColor = Color(0xFF111827)
            ) {
                tabs.forEachIndexed { index, title ->
                    Tab(
                        selected = selectedTabIndex == index,
                        onClick = { selectedTabIndex = index },
                        text = { Text(title) }
                    )
                }
            }

            // While a search is running, the spinner replaces the list of whichever tab is
            // selected.
            if (searchState.isSearching) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator()
                }
            } else {
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    when (selectedTabIndex) {
                        0 -> {
                            // The empty message needs a non-blank query. For example, query "cat"
                            // with no regrets shows the message, while a blank query with no
                            // results draws an empty list.
                            if (searchState.regretResults.isEmpty() && searchState.searchQuery.isNotBlank()) {
                                item { SearchEmptyMessage(searchState) }
                            } else {
                                // LazyColumn keys must be unique within the list, so regret ids
                                // must not repeat. The prefixes keep regret and user keys apart
                                // even when an id value is shared.
                                items(
                                    items = searchState.regretResults,
                                    key = { "s_regret_${it.id}" } // Unique search key
                                ) { regret -> SearchRegretItem(regret, navController) }
                            }
                        }
                        1 -> {
                            // The Users tab uses the same rule as the Regrets tab: the no-users
                            // message appears only for a non-blank query that returned no users.
                            if (searchState.userResults.isEmpty() && searchState.searchQuery.isNotBlank()) {
                                item { SearchEmptyUsersMessage(searchState) }
                            } else {
                                items(
                                    items = searchState.userResults,
                                    key = { "s_user_${it.id}" } // Unique search key
                                ) { user -> SearchUserItem(user, navController) }
                            }
                        }
                    }
                }
            }
        }
    }
}

// The query field in the top bar; every keystroke goes to the view model, which debounces the search.
@Composable
fun SearchScreenTitle(viewModel: SearchViewModel, focusRequester: FocusRequester, searchState: SearchState) {
    // The shown text always comes from searchState.searchQuery, so what the field displays changes
    // only after the view model updates the query. Transparent containers let the top bar's dark
    // colour show through behind the white text.
    TextField(
        value = searchState.searchQuery,
        onValueChange = viewModel::onQueryChange,
        placeholder = { Text("Search regrets and users") },
        singleLine = true,
        colors = TextFieldDefaults.colors(
            focusedContainerColor = Color.Transparent,
            unfocusedContainerColor = Color.Transparent,
            focusedTextColor = Color.White,
            unfocusedTextColor = Color.White
        ),
        modifier = Modifier.fillMaxWidth().focusRequester(focusRequester)
    )
}

@Composable
fun SearchScreenNavigationIcon(keyboardController: SoftwareKeyboardController?, navController: NavController) {
    // keyboardController is null when no keyboard controller is available, and the safe call then
    // skips hiding it and only pops the back stack.
    IconButton(onClick = {
        keyboardController?.hide()
        navController.popBackStack()
    }) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
    }
}

@Composable
fun SearchEmptyMessage(searchState: SearchState) {
    // The current query is quoted in the message. For example, a query of cat shows No regrets
    // found for "cat".
    Text("No regrets found for \"${searchState.searchQuery}\"", color = Color.White, modifier = Modifier.padding(16.dp))
}

@Composable
fun SearchEmptyUsersMessage(searchState: SearchState) {
    // This mirrors SearchEmptyMessage for the Users tab and quotes the query in the same way.
    Text("No users found for \"${searchState.searchQuery}\"", color = Color.White, modifier = Modifier.padding(16.dp))
}

// A found regret: its text and author; a tap opens its detail page.
@Composable
fun SearchRegretItem(regret: Regret, navController: NavController) {
    // The regret text is cut to three lines with an ellipsis. The supporting line joins the
    // author's display name and the relative time of createdAt with a middle dot.
    ListItem(
        headlineContent = { Text(regret.text, maxLines = 3, overflow = TextOverflow.Ellipsis) },
        supportingContent = { Text("${regret.author.displayName} · ${formatTimestampRelative(regret.createdAt)}") },
        modifier = Modifier.clickable { navController.navigate(Screen.RegretDetail.createRoute(regret.id)) }
    )
}

// A found user: avatar, name and username; a tap opens the profile.
@Composable
fun SearchUserItem(user: User, navController: NavController) {
    // The route is built from user.id, and the username is shown with an @ prefix under the
    // display name.
    ListItem(
        leadingContent = { UserAvatar(user.avatar, Modifier.size(40.dp)) },
        headlineContent = { Text(user.displayName) },
        supportingContent = { Text("@${user.username}") },
        modifier = Modifier.clickable { navController.navigate(Screen.UserProfile.createRoute(user.id)) }
    )
}
