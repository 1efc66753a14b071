/*
 * Renders one community's detail page and runs its side effects. CommunityDetailScreen gets a
 * CommunityDetailViewModel for the given id and collects its uiState. Changes in that state
 * trigger effects that show error toasts, load members or pending requests when a tab is chosen,
 * and drive pull-to-refresh. The Scaffold puts a title, a back icon and a join-type icon in the
 * top bar above CommunityDetailBody. CommunityHeader shows the banner, icon, name, membership
 * control, description, member count, join type and creator link. MembershipActionButton turns the
 * membership status into a button, a label or a spinner, and CenteredProgress and EmptyListText
 * are small layout helpers.
 */
package com.example.regretify.ui.theme.screens.community

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Public
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshContainer
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.example.regretify.R
import com.example.regretify.RegretifyApplication
import com.example.regretify.models.domain.Community
import com.example.regretify.models.domain.CommunityJoinType
import com.example.regretify.ui.theme.components.BackNavigationIcon
import com.example.regretify.ui.theme.components.formatCount
import com.example.regretify.ui.theme.navigation.Screen
import com.example.regretify.viewmodel.CommunityDetailState
import com.example.regretify.viewmodel.CommunityDetailViewModel
import com.example.regretify.viewmodel.MembershipUiStatus
import com.example.regretify.viewmodel.createViewModelFactory

/**
 * Owns the tab index and the pull-refresh state, and turns changes in the view model's state into
 * toasts, navigation and load calls. The body and the refresh indicator sit in a Box that routes
 * nested scroll to the refresh state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CommunityDetailScreen(
    app: RegretifyApplication,
    navController: NavController,
    communityId: String
) {
    // The key includes the id, so screens for different communities in the same ViewModelStore get
    // separate view models instead of sharing the first one created. The factory receives the id
    // through the "communityId" map entry.
    val viewModel: CommunityDetailViewModel = viewModel(
        key = "community_detail_$communityId",
        factory = createViewModelFactory(app, mapOf("communityId" to communityId))
    )
    val state by viewModel.uiState.collectAsState()
    val context = LocalContext.current

    // Plain remember, starting at tab 0. The MutableState itself is handed to the body so the body
    // can change the tab, and the effect keyed on its value reacts.
    val selectedTabIndex = remember { mutableStateOf(0) }
    // True while any one of the three loads runs; the refresh indicator waits for all of them.
    val isOverallLoading =
        state.isLoadingCommunity || state.isLoadingMembers || state.isLoadingPendingRequests
    // A pull reloads everything; the indicator is handed back once no load is running.
    val pullRefreshState = rememberPullToRefreshState()
    if (pullRefreshState.isRefreshing) {
        // This effect enters composition only while a pull is refreshing, so it runs once per
        // pull. It leaves composition when refreshing ends, and the next pull starts it again.
        LaunchedEffect(key1 = true) { viewModel.loadInitialData() }
    }
    // Runs at first composition and again each time the combined flag flips. When it turns false
    // the indicator is released.
    LaunchedEffect(isOverallLoading) {
        if (!isOverallLoading) pullRefreshState.endRefresh()
    }

    // Keyed on the message, so clearing it back to null lets a later error run the effect again.
    // The screen pops back only when no community is loaded and none is loading, because there is
    // then nothing left to show.
    LaunchedEffect(key1 = state.generalError) {
        state.generalError?.let { error ->
            Toast.makeText(context, "Error: $error", Toast.LENGTH_LONG).show()
            viewModel.clearGeneralError()
            if (state.community == null && !state.isLoadingCommunity) {
                navController.popBackStack()
            }
        }
    }
    // Action errors are shown as given, without the "Error:" prefix. They are cleared so the same
    // message can show again later.
    LaunchedEffect(key1 = state.actionError) {
        state.actionError?.let { error ->
            Toast.makeText(context, error, Toast.LENGTH_LONG).show()
            viewModel.clearActionError()
        }
    }

    // Tab 0 loads nothing here. Tab 1 loads members only once a community is present. Tab 2 loads
    // pending requests only for an admin; since the admin flag is a key, opening tab 2 before that
    // flag turns true still loads the requests once it does.
    LaunchedEffect(selectedTabIndex.value, state.isCurrentUserAdmin) {
        when (selectedTabIndex.value) {
            1 -> if (state.community != null) viewModel.loadMembers()
            2 -> if (state.isCurrentUserAdmin) viewModel.loadPendingRequests()
        }
    }

    // The top bar uses fixed colors, not theme colors.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { CommunityDetailTitle(state = state) },
                navigationIcon = { CommunityDetailNavigationIcon(navController = navController) },
                actions = { CommunityDetailActions(state = state) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF111827),
                    titleContentColor = Color.White,
                    navigationIconContentColor = Color.White,
                    actionIconContentColor = Color.White,
                )
            )
        }
    ) { paddingValues ->
        Box(
            modifier = Modifier
                .padding(paddingValues)
                .nestedScroll(pullRefreshState.nestedScrollConnection)
        ) {
            // Receives the MutableState, not its value, so tab changes made in the body reach the
            // effect above.
            CommunityDetailBody(
                state = state,
                viewModel = viewModel,
                navController = navController,
                selectedTabIndex = selectedTabIndex
            )
            // Declared after the body, so it is drawn over the body's top edge.
            PullToRefreshContainer(state = pullRefreshState, modifier = Modifier.align(Alignment.TopCenter))
        }
    }
}

@Composable
fun CommunityDetailTitle(state: CommunityDetailState) {
    // Falls back to "Community" until the community has loaded.
    Text(state.community?.name ?: "Community")
}

@Composable
fun CommunityDetailNavigationIcon(navController: NavController) {
    BackNavigationIcon(navController)
}

@Composable
fun RowScope.CommunityDetailActions(state: CommunityDetailState) {
    // A null community, or any join type other than OPEN or REQUEST, shows no icon.
    when (state.community?.joinType) {
        CommunityJoinType.OPEN -> Icon(Icons.Filled.Public, contentDescription = "Open community")
        CommunityJoinType.REQUEST -> Icon(Icons.Filled.Lock, contentDescription = "Join by request")
        else -> {}
    }
}

/**
 * Lays out the community's identity and membership control from the loaded Community. The
 * membership status and its actions come from state and viewModel, not from community.
 */
@Composable
fun CommunityHeader(
    community: Community,
    state: CommunityDetailState,
    viewModel: CommunityDetailViewModel,
    navController: NavController
) {
    val context = LocalContext.current
    Column(modifier = Modifier.fillMaxWidth()) {
        // A blank banner string becomes null, so it is never requested as a URL. The placeholder
        // and the error image use the same drawable, so a missing or failed banner looks the same
        // as one still loading.
        AsyncImage(
            model = ImageRequest.Builder(context)
                .data(community.banner?.takeIf { it.isNotBlank() }) // Pass null if URL is blank
                .placeholder(R.drawable.community_pana)
                .error(R.drawable.community_pana)
                .crossfade(true)
                .build(),
            contentDescription = community.name + " banner",
            modifier = Modifier
                .fillMaxWidth()
                .height(180.dp),
            contentScale = ContentScale.Crop
        )

        Column(modifier = Modifier.padding(16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    AsyncImage(
                        model = ImageRequest.Builder(context)
                            .data(community.icon?.takeIf { it.isNotBlank() }) // Pass null if URL is blank
                            .placeholder(R.drawable.team_spirit_broc)
                            .error(R.drawable.team_spirit_broc)
                            .crossfade(true)
                            .build(),
                        contentDescription = community.name + " icon",
                        modifier = Modifier
                            .size(60.dp)
                            .clip(RoundedCornerShape(8.dp)),
                        contentScale = ContentScale.Crop
                    )
                    Spacer(modifier = Modifier.width(12.dp))
                    Text(
                        text = community.name,
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            // Button, label or spinner, depending on state.membershipStatus.
            MembershipActionButton(state, viewModel)

            Spacer(modifier = Modifier.height(16.dp))

            Text(
                text = community.description,
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(modifier = Modifier.height(16.dp))

            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Icon(
                    Icons.Filled.Group,
                    contentDescription = "Members",
                    modifier = Modifier.size(16.dp)
                )
                Spacer(modifier = Modifier.width(4.dp))
                Text(
                    text = "${formatCount(community.memberCount)} members",
                    style = MaterialTheme.typography.bodySmall
                )

                Spacer(modifier = Modifier.width(12.dp))
                // Only OPEN and REQUEST have an icon. For any other value the whole icon-and-label
                // group below is skipped.
                val joinTypeIcon = when (community.joinType) {
                    CommunityJoinType.OPEN -> Icons.Filled.Public
                    CommunityJoinType.REQUEST -> Icons.Filled.Lock
                    else -> null
                }

                joinTypeIcon?.let {
                    Icon(
                        it,
                        contentDescription = community.joinType.name,
                        modifier = Modifier.size(16.dp)
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    // Turns the enum name into a label: "REQUEST" becomes "request", then
                    // "Request".
                    Text(
                        text = community.joinType.name.lowercase().replaceFirstChar { char ->
                            if (char.isLowerCase()) char.titlecase() else char.toString()
                        },
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            // Tapping the creator line opens the profile route built from creatorId; the visible
            // text uses creatorUsername.
            Text(
                text = "Created by @${community.creatorUsername}",
                modifier = Modifier
                    .padding(top = 4.dp)
                    .clickable { navController.navigate(Screen.UserProfile.createRoute(community.creatorId)) },
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * Every branch of the when either sets all four locals or returns early. BLOCKED returns after
 * showing a red label, and LOADING returns after a spinner, so neither reaches the button code.
 */
@Composable
private fun MembershipActionButton(state: CommunityDetailState, viewModel: CommunityDetailViewModel) {
    val buttonText: String
    val onClickAction: () -> Unit
    val buttonEnabled: Boolean
    val colors: ButtonColors
    when (state.membershipStatus) {
        // ERROR falls back to the join action so the user can try again. The button is enabled
        // only once a community is loaded. Its text is "Request to Join" for REQUEST communities
        // and "Join" otherwise, including while community is null.
        MembershipUiStatus.NOT_MEMBER, MembershipUiStatus.ERROR -> {
            val community = state.community
            val canJoin = community != null
            buttonText = if (community?.joinType == CommunityJoinType.REQUEST) "Request to Join" else "Join"
            onClickAction = { viewModel.joinOrRequestToJoinCommunity() }
            buttonEnabled = canJoin
            colors = ButtonDefaults.buttonColors()
        }
        // A pending request shows a disabled button with no action.
        MembershipUiStatus.PENDING_APPROVAL -> {
            buttonText = "Requested"
            onClickAction = {}
            buttonEnabled = false
            colors = ButtonDefaults.outlinedButtonColors()
        }
        MembershipUiStatus.MEMBER -> {
            buttonText = "Leave"
            onClickAction = { viewModel.leaveCommunity() }
            buttonEnabled = true
            colors = ButtonDefaults.outlinedButtonColors()
        }
        // These values are set to keep the when exhaustive. The admin case is drawn by the else-if
        // branch at the end as text.
        MembershipUiStatus.ADMIN -> {
            buttonText = "Admin"
            onClickAction = {}
            buttonEnabled = true
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.secondary)
        }
        MembershipUiStatus.BLOCKED -> {
            Text(
                text = "Blocked",
                color = MaterialTheme.colorScheme.error,
                fontSize = 12.sp // Smaller text to match button text
            )
            return
        }
        MembershipUiStatus.LOADING -> {
            CircularProgressIndicator(modifier = Modifier.size(36.dp))
            return
        }
    }

    // Only NOT_MEMBER, ERROR, PENDING_APPROVAL, MEMBER and ADMIN get this far, so the first branch
    // covers all of them except ADMIN.
    if (state.membershipStatus != MembershipUiStatus.ADMIN && state.membershipStatus != MembershipUiStatus.LOADING && state.membershipStatus != MembershipUiStatus.BLOCKED) {
        if (state.membershipStatus == MembershipUiStatus.MEMBER) {
            // Only MEMBER gets an outlined button. PENDING_APPROVAL keeps a filled Button shape
            // but with outlined colors.
            OutlinedButton(
                onClick = onClickAction,
                enabled = buttonEnabled,
                colors = colors,
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
            ) {
                Text(text = buttonText, fontSize = 12.sp)
            }
        } else {
            // Handles NOT_MEMBER, ERROR and PENDING_APPROVAL, using the enabled flag and colors
            // chosen above.
            Button(
                onClick = onClickAction,
                enabled = buttonEnabled,
                colors = colors,
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
            ) {
                Text(text = buttonText, fontSize = 12.sp)
            }
        }
    } else if (state.membershipStatus == MembershipUiStatus.ADMIN) {
        Text(
            "You are Admin",
            color = MaterialTheme.colorScheme.secondary, // Use a theme color
            style = MaterialTheme.typography.labelMedium
        )
    }
}

/**
 * fillMaxWidth comes first and the caller's modifier is appended, so any height or padding a
 * caller adds applies on top of full width.
 */
@Composable
fun CenteredProgress(modifier: Modifier = Modifier) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .then(modifier),
        contentAlignment = Alignment.Center
    ) {
        CircularProgressIndicator()
    }
}

/**
 * Full width and 20dp padding are applied before the caller's modifier. For example, a caller's
 * extra padding adds to the 20dp instead of replacing it.
 */
@Composable
fun EmptyListText(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(20.dp)
            .then(modifier),
        textAlign = TextAlign.Center
    )
}
