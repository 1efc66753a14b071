package com.example.regretify.ui.theme.screens.search

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController

import com.example.regretify.RegretifyApplication
import com.example.regretify.viewmodel.SearchViewModel
import com.example.regretify.viewmodel.ViewModelFactory

@Composable
fun SearchScreen(
    app: RegretifyApplication,
    navController: NavController
) {
    val viewModel: SearchViewModel = viewModel(factory = ViewModelFactory(app))
    val searchState by viewModel.uiState.collectAsState()
    // Plain remember keeps the tab across recompositions but not across configuration changes.
    var selectedTabIndex by remember { mutableStateOf(0) }
    val tabs = listOf("Regrets", "Users")
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current

    // Keyed on Unit, so focus is requested once per entry into the composition, not on every
    // recomposition. The effect runs after the first composition, so the title that receives
    // focusRequester is already composed.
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

            // While a search runs, the spinner replaces the list on both tabs, and the selected
            // tab is kept.
            if (searchState.isSearching) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator()
                }
            } else {
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // The indices must stay in step with the order of tabs: 0 is "Regrets" and 1
                    // is "Users". Any other index has no branch and shows an empty list.
                    when (selectedTabIndex) {
                        0 -> {
                            // The no-results message appears only for a non-blank query. A blank
                            // query with no results renders an empty list instead.
                            if (searchState.regretResults.isEmpty() && searchState.searchQuery.isNotBlank()) {
                                item { SearchEmptyMessage(searchState) }
                            } else {
                                // LazyColumn requires unique keys, so two regrets with the same id
                                // would throw.
                                items(
                                    items = searchState.regretResults,
                                    key = { "s_regret_${it.id}" } // Unique search key
                                ) { regret -> SearchRegretItem(regret) }
                            }
                        }
                        1 -> {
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
