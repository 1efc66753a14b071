package com.example.regretify.ui.theme.screens.community

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.navigation.NavController
import com.example.regretify.viewmodel.CommunityDetailState
import com.example.regretify.viewmodel.CommunityDetailViewModel
import com.example.regretify.viewmodel.MembershipUiStatus

class CommunityDetailContent(
    private val state: State<CommunityDetailState>,
    private val viewModel: CommunityDetailViewModel,
    private val navController: NavController,
    private val selectedTabIndex: MutableState<Int>
) {
    @Composable
    fun Content() {
        when {
            // The spinner fills the screen only before any community has arrived, so a reload
            // keeps the loaded community on screen instead of blanking it.
            state.value.isLoadingCommunity && state.value.community == null -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
            // This branch is reached only when loading has finished without a community; it shows
            // the error text if set, else a fallback message.
            state.value.community == null -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        state.value.generalError ?: "Community not found.",
                        textAlign = TextAlign.Center
                    )
                }
            }
            else -> {
                // The earlier branches handle null, so this branch only runs with a community
                // present.
                val community = state.value.community!!
                LazyColumn(Modifier.fillMaxSize()) {
                    item {
                        CommunityHeaderItem(community, viewModel, navController, state)
                    }
                    item {
                        CommunityTabBarItem(state, selectedTabIndex)
                    }

                    // Only indices 0, 1 and 2 add rows; any other index leaves just the header and
                    // tab bar.
                    when (selectedTabIndex.value) {
                        0 -> item {
                            CommunityAboutItem(navController, community)
                        }
                        1 -> {
                            when {
                                // Membership is checked before the loading flag, so non-members
                                // see the prompt even while members are loading.
                                state.value.membershipStatus != MembershipUiStatus.MEMBER &&
                                        state.value.membershipStatus != MembershipUiStatus.ADMIN -> {
                                    item {
                                        MembershipPrompt()
                                    }
                                }
                                state.value.isLoadingMembers -> {
                                    item {
                                        MembersLoadingItem()
                                    }
                                }
                                state.value.members.isEmpty() -> {
                                    item {
                                        NoMembersItem()
                                    }
                                }
                                else -> {
                                    val members = state.value.members
                                    // The "member_" and "request_" prefixes keep keys from the two
                                    // lists apart; LazyColumn throws if two rows share a key, so
                                    // member ids must be unique.
                                    items(members.size, key = { "member_${members[it].id}" }) { index ->
                                        MemberItem(members, index, navController, state)
                                    }
                                }
                            }
                        }
                        2 -> {
                            // Non-admins get no rows under this tab beyond the header and tab bar.
                            if (state.value.isCurrentUserAdmin) {
                                when {
                                    state.value.isLoadingPendingRequests -> {
                                        item {
                                            PendingLoadingItem()
                                        }
                                    }
                                    state.value.pendingRequests.isEmpty() -> {
                                        item {
                                            NoPendingRequestsItem()
                                        }
                                    }
                                    else -> {
                                        val pendingRequests = state.value.pendingRequests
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
}
