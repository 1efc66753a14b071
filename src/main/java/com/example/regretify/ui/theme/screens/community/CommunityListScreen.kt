/*
 * Community browser that, on each entry, loads the user's communities and the first discover page,
 * and also offers pull-to-refresh, a search field and a floating button to the create form. The
 * lazy list shows either search results, when the query is not blank, or the My Communities and
 * Discover sections; communitySection builds each one as a title plus a spinner, an empty text or
 * one row per community. Rows are CommunityListItem, which loads the icon with Coil and falls back
 * to a bundled drawable. Errors are toasted and then cleared.
 */
package com.example.regretify.ui.theme.screens.community

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshContainer
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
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
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.example.regretify.R
import com.example.regretify.RegretifyApplication
import com.example.regretify.models.domain.Community
import com.example.regretify.ui.theme.components.BackNavigationIcon
import com.example.regretify.ui.theme.components.formatCount
import com.example.regretify.ui.theme.navigation.Screen
import com.example.regretify.viewmodel.CommunityListViewModel
import com.example.regretify.viewmodel.ViewModelFactory

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CommunityListScreen(app: RegretifyApplication, navController: NavController) {
    // The factory supplies the application; viewModel() returns the same instance across
    // recompositions.
    val viewModel: CommunityListViewModel = viewModel(factory = ViewModelFactory(app))
    val state by viewModel.uiState.collectAsState()
    val context = LocalContext.current

    // Runs each time the screen is entered, so coming back from a community created meanwhile
    // shows it.
    LaunchedEffect(Unit) {
        viewModel.loadMyCommunities(showLoading = false)
        // Discover always restarts from page 1 on entry.
        viewModel.loadDiscoverCommunities(1)
    }
    // The pull state is wired to the Box through nestedScroll, so pulling the list past its top
    // starts a refresh.
    val pullRefreshState = rememberPullToRefreshState()
    // While refreshing, this effect enters composition once and calls refreshAll; it leaves when
    // refreshing stops, so the next pull starts it again.
    if (pullRefreshState.isRefreshing) {
        LaunchedEffect(true) { viewModel.refreshAll() }
    }
    // Ends the pull indicator once my-communities loading finishes; discover loading does not hold
    // it open.
    LaunchedEffect(state.isLoadingMyCommunities) {
        if (!state.isLoadingMyCommunities) pullRefreshState.endRefresh()
    }
    // clearError() resets the key to null, so each error is toasted once and a repeated message
    // still retriggers.
    LaunchedEffect(state.error) {
        state.error?.let { error ->
            Toast.makeText(context, error, Toast.LENGTH_LONG).show()
            viewModel.clearError()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Communities") },
                navigationIcon = { BackNavigationIcon(navController) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF111827),
                    titleContentColor = Color.White,
                    navigationIconContentColor = Color.White
                )
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { navController.navigate(Screen.CommunityCreate.route) }) {
                // Opens the create form; when the user comes back, the entry effect above reloads
                // the lists.
                Icon(Icons.Filled.Add, contentDescription = "Create Community")
            }
        }
    ) { paddingValues ->
        Box(
            modifier = Modifier
                .padding(paddingValues)
                .nestedScroll(pullRefreshState.nestedScrollConnection)
        ) {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // The search field is the first lazy item, so it scrolls away with the list.
                item {
                    OutlinedTextField(
                        value = state.searchQuery,
                        onValueChange = viewModel::onSearchQueryChanged,
                        placeholder = { Text("Search communities") },
                        leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                        singleLine = true,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp)
                    )
                }
                // Any non-blank query switches to search results; a whitespace-only query shows
                // the normal sections.
                if (state.searchQuery.isNotBlank()) {
                    communitySection("Search Results", state.isSearching, state.searchResults, "No communities found.", navController)
                } else {
                    // The spinner replaces only an empty list, so during a reload the rows already
                    // shown stay visible.
                    communitySection(
                        "My Communities",
                        state.isLoadingMyCommunities && state.myCommunities.isEmpty(),
                        state.myCommunities,
                        "You haven't joined any communities yet.",
                        navController
                    )
                    communitySection("Discover", state.isLoadingDiscover, state.discoverCommunities, "Nothing to discover yet.", navController)
                }
            }
            // Drawn after the list inside the Box, so the indicator overlays it at the top center.
            PullToRefreshContainer(state = pullRefreshState, modifier = Modifier.align(Alignment.TopCenter))
        }
    }
}

/**
 * Appends one section to the LazyColumn: a title item, then exactly one of a spinner, an empty
 * text or the community rows.
 */
private fun LazyListScope.communitySection(
    title: String,
    isLoading: Boolean,
    communities: List<Community>,
    emptyText: String,
    navController: NavController
) {
    // Keyed by title so each section header keeps its identity separately from the row keys.
    item(key = "title_$title") {
        Text(
            title,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold
        )
    }
    when {
        // Loading is tested before emptiness, so an empty list shows the spinner while loading;
        // row keys carry the title prefix so one community listed in two sections still gets
        // unique LazyColumn keys.
        isLoading -> item { CenteredProgress(Modifier.padding(20.dp)) }
        communities.isEmpty() -> item { EmptyListText(emptyText) }
        else -> items(communities, key = { "${title}_${it.id}" }) { community ->
            CommunityListItem(community) {
                navController.navigate(Screen.CommunityDetail.createRoute(community.id))
            }
        }
    }
}

/**
 * Row for one community: icon, name, up to two description lines and a line reading "N members ·
 * Type"; the whole row is clickable.
 */
@Composable
fun CommunityListItem(community: Community, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null or blank icon gives Coil null data, which it renders with the same bundled
        // drawable used as placeholder and error.
        AsyncImage(
            model = ImageRequest.Builder(LocalContext.current)
                .data(community.icon?.takeIf { it.isNotBlank() })
                .placeholder(R.drawable.team_spirit_broc)
                .error(R.drawable.team_spirit_broc)
                .build(),
            contentDescription = community.name + " icon",
            modifier = Modifier
                .size(48.dp)
                .clip(RoundedCornerShape(8.dp)),
            contentScale = ContentScale.Crop
        )
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column the width left after the 48dp icon and 12dp spacer, so
        // the description's ellipsis falls at the row edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(community.name, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            Text(
                community.description,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium
            )
            // The join type's enum name is lowercased, then its first letter capitalized: REQUEST
            // becomes "Request"; the member count goes through formatCount.
            Text(
                "${formatCount(community.memberCount)} members · " +
                    community.joinType.name.lowercase().replaceFirstChar { it.titlecase() },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
