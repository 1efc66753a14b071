/*
 * Renders the community detail screen's body from a CommunityDetailState snapshot.
 * CommunityDetailBody shows a full-screen spinner, a not-found message, or one LazyColumn holding
 * the header, the tab bar and the items of the selected tab. The selected tab index is a
 * MutableState shared by two functions: the tab bar writes it on click and the body reads it to
 * choose which items to emit. Member and request rows navigate to user profiles by id, and request
 * rows send approve or reject actions to the view model by membership id.
 */
package com.example.regretify.ui.theme.screens.community

import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.example.regretify.models.domain.Community
import com.example.regretify.ui.theme.components.formatTimestamp
import com.example.regretify.ui.theme.navigation.Screen
import com.example.regretify.ui.theme.screens.conversation.UserAvatar
import com.example.regretify.viewmodel.CommunityDetailState
import com.example.regretify.viewmodel.CommunityDetailViewModel
import com.example.regretify.viewmodel.MembershipUiStatus
import com.example.regretify.viewmodel.UiMember

@Composable
fun CommunityDetailBody(
    state: CommunityDetailState,
    viewModel: CommunityDetailViewModel,
    navController: NavController,
    selectedTabIndex: MutableState<Int>
) {
    // Branch order matters: the spinner appears only while loading with no community yet, so a
    // reload that already has a community keeps showing it; a null community that is not loading
    // shows generalError, or the fallback text when that is null.
    when {
        state.isLoadingCommunity && state.community == null -> {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        }
        state.community == null -> {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    state.generalError ?: "Community not found.",
                    textAlign = TextAlign.Center
                )
            }
        }
        else -> {
            val community = state.community
            LazyColumn(Modifier.fillMaxSize()) {
                item {
                    CommunityHeaderItem(community, viewModel, navController, state)
                }
                item {
                    CommunityTabBarItem(state, selectedTabIndex)
                }

                // Index 0 is About, 1 is Members and 2 is Requests, matching the tab order built
                // in CommunityTabBarItem; any other value adds no items below the tab bar.
                when (selectedTabIndex.value) {
                    0 -> item {
                        CommunityAboutItem(navController, community)
                    }
                    1 -> {
                        when {
                            // Membership is checked before loading state, so a visitor who is
                            // neither MEMBER nor ADMIN sees the join prompt even while members are
                            // still loading.
                            state.membershipStatus != MembershipUiStatus.MEMBER &&
                                    state.membershipStatus != MembershipUiStatus.ADMIN -> {
                                item {
                                    MembershipPrompt()
                                }
                            }
                            state.isLoadingMembers -> {
                                item {
                                    MembersLoadingItem()
                                }
                            }
                            state.members.isEmpty() -> {
                                item {
                                    NoMembersItem()
                                }
                            }
                            else -> {
                                val members = state.members
                                // Lazy list keys must be unique across the list, so the prefix
                                // keeps member keys apart from request keys, and each member id
                                // may appear only once.
                                items(members.size, key = { "member_${members[it].id}" }) { index ->
                                    MemberItem(members, index, navController, state)
                                }
                            }
                        }
                    }
                    2 -> {
                        // Tab 2 emits items only for admins; a non-admin whose index is 2 sees
                        // just the header and tab bar.
                        if (state.isCurrentUserAdmin) {
                            when {
                                state.isLoadingPendingRequests -> {
                                    item {
                                        PendingLoadingItem()
                                    }
                                }
                                state.pendingRequests.isEmpty() -> {
                                    item {
                                        NoPendingRequestsItem()
                                    }
                                }
                                else -> {
                                    val pendingRequests = state.pendingRequests
                                    // Rows are keyed by membershipId, the same value the Approve
                                    // and Reject buttons send to the view model.
                                    items(pendingRequests.size, key = { "request_${pendingRequests[it].membershipId}" }) { index ->
                                        PendingRequestItem(pendingRequests, index, navController, viewModel)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun CommunityHeaderItem(
    community: Community,
    viewModel: CommunityDetailViewModel,
    navController: NavController,
    state: CommunityDetailState
) {
    // Passes the same arguments to CommunityHeader, reordered to match its parameter order.
    CommunityHeader(community, state, viewModel, navController)
}

@Composable
fun CommunityTabBarItem(state: CommunityDetailState, selectedTabIndex: MutableState<Int>) {
    // The Requests tab exists only for admins, at index 2.
    val tabs = if (state.isCurrentUserAdmin) listOf("About", "Members", "Requests") else listOf("About", "Members")
    TabRow(selectedTabIndex = selectedTabIndex.value, containerColor = Color(0xFF111827)) {
        tabs.forEachIndexed { index, title ->
            Tab(
                selected = selectedTabIndex.value == index,
                onClick = { selectedTabIndex.value = index },
                text = { Text(title) },
                selectedContentColor = Color.White
            )
        }
    }
}

@Composable
fun CommunityAboutItem(navController: NavController, community: Community) {
    Column(modifier = Modifier.padding(16.dp)) {
        // createdAt is passed unchanged to formatTimestamp, which produces the displayed text.
        Text("Created ${formatTimestamp(community.createdAt)}", style = MaterialTheme.typography.bodySmall)
        Button(
            onClick = { navController.navigate(Screen.GroupChat.createRoute(community.id)) },
            modifier = Modifier.padding(top = 16.dp)
        ) {
            // The icon has no content description because the text beside it already names the
            // action.
            Icon(Icons.Filled.Forum, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text("Open Group Chat")
        }
    }
}

@Composable
fun MembershipPrompt() {
    EmptyListText("Join this community to see its members.")
}

@Composable
fun MembersLoadingItem() {
    // Unlike the full-screen spinner in CommunityDetailBody, this one sits inside the list below
    // the header and tabs, so it only gets padding.
    CenteredProgress(Modifier.padding(20.dp))
}

@Composable
fun NoMembersItem() {
    EmptyListText("No members yet.")
}

@Composable
fun MemberItem(members: List<UiMember>, index: Int, navController: NavController, state: CommunityDetailState) {
    // The index comes from items(members.size), so it always lies in 0 until members.size for the
    // list passed in.
    val member = members[index]
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { navController.navigate(Screen.UserProfile.createRoute(member.id)) }
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        UserAvatar(avatarUrl = member.avatar, modifier = Modifier.size(40.dp))
        Spacer(Modifier.width(12.dp))
        Text(member.username, modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
        // The badge shows only when role equals the exact lowercase string "admin"; any other
        // value, including a different case, shows no badge.
        if (member.role == "admin") {
            Text("Admin", color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.labelMedium)
        }
    }
}

@Composable
fun PendingLoadingItem() {
    CenteredProgress(Modifier.padding(20.dp))
}

@Composable
fun NoPendingRequestsItem() {
    EmptyListText("No pending requests.")
}

@Composable
fun PendingRequestItem(
    pendingRequests: List<UiMember>,
    index: Int,
    navController: NavController,
    viewModel: CommunityDetailViewModel
) {
    // The index comes from items(pendingRequests.size) in CommunityDetailBody, so it lies within
    // the list.
    val request = pendingRequests[index]
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The inner row takes the remaining width so the buttons keep their natural size; only the
        // avatar and name are clickable, so pressing Approve or Reject does not also open the
        // profile.
        Row(
            modifier = Modifier
                .weight(1f)
                .clickable { navController.navigate(Screen.UserProfile.createRoute(request.id)) },
            verticalAlignment = Alignment.CenterVertically
        ) {
            UserAvatar(avatarUrl = request.avatar, modifier = Modifier.size(40.dp))
            Spacer(Modifier.width(12.dp))
            Text(request.username, fontWeight = FontWeight.SemiBold)
        }
        // The !! requires membershipId to be non-null when the button is pressed; a null value
        // throws NullPointerException instead of calling the view model.
        Button(onClick = { viewModel.approveRequest(request.membershipId!!) }) { Text("Approve") }
        // Reject uses the same membership id as Approve, so both buttons act on the one request
        // shown in this row.
        OutlinedButton(onClick = { viewModel.rejectRequest(request.membershipId!!) }) { Text("Reject") }
    }
}
