/*
 * Renders another user's public profile: a cover-and-avatar header with friendship actions, a
 * Regrets/Replies tab row and the selected tab's regrets, all as items of one LazyColumn.
 * UserProfileScreen gets a UserProfileViewModel for the given userId, collects its uiState, and
 * reads everything it shows from that one snapshot. Clicks are sent back to the view model or to
 * the NavController. The header, tab row and regret rows hold no state of their own and receive
 * values and callbacks from the screen, so the only local state is the selected tab index. An
 * error in the state is shown once as a Toast and then handed back to the view model through
 * clearError.
 */
package com.example.regretify.ui.theme.screens.profile

import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.example.regretify.R
import com.example.regretify.RegretifyApplication
import com.example.regretify.models.domain.FriendshipStatus
import com.example.regretify.models.domain.Regret
import com.example.regretify.models.domain.User
import com.example.regretify.ui.theme.components.RegretItem
import com.example.regretify.ui.theme.components.formatTimestamp
import com.example.regretify.ui.theme.components.shareRegret
import com.example.regretify.ui.theme.navigation.Screen
import com.example.regretify.viewmodel.UserProfileState
import com.example.regretify.viewmodel.UserProfileViewModel
import com.example.regretify.viewmodel.createViewModelFactory

/**
 * Chooses between a spinner, the profile content and a not-found message, based on the loading
 * flag and the user in state. The profile content is built from separately keyed lazy items: the
 * header, the tabs, and the selected tab's rows.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UserProfileScreen(
    app: RegretifyApplication,
    navController: NavController,
    userId: String
) {

    // viewModel() returns the instance already stored under the same key in the current
    // ViewModelStoreOwner, and calls the factory only when none exists. Putting the userId in the
    // key is what gives a second profile its own view model with its own userId argument, rather
    // than reusing the first profile's.
    val viewModel: UserProfileViewModel = viewModel(
        key = "user_profile_$userId", // Important for isolation per userId
        factory = createViewModelFactory(app, mapOf("userId" to userId))
    )
    // Every new uiState emission recomposes the screen.
    val state by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    // Held with remember, so the chosen tab survives recomposition but is not written to saved
    // instance state.
    var selectedTabIndex by remember { mutableStateOf(0) } // 0 for Regrets, 1 for Replies
    Log.d("UserProfileScreen", "Received NavController: ${navController.hashCode()}")

    // Show any error once, then clear it
    LaunchedEffect(state.error) {
        // The effect restarts whenever state.error changes, including when it goes back to null.
        // This check makes that null run do nothing, so each new error value is toasted once.
        if (state.error != null) {
            Toast.makeText(context, state.error, Toast.LENGTH_SHORT).show()
            viewModel.clearError()
        }
    }


    // The title falls back to "Profile" until a user is loaded, and tapping the back icon pops the
    // NavController stack. The list takes only the Scaffold's top padding and adds its own 16dp of
    // bottom content padding.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(state.user?.username ?: "Profile") },
                navigationIcon = {
                    Icon(
                        Icons.Default.ArrowBack,
                        contentDescription = "Back",
                        modifier = Modifier
                            .clickable { navController.popBackStack() }
                    )

                },
                actions = {},
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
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
                .padding(top = paddingValues.calculateTopPadding()), // Apply only top padding
            contentPadding = PaddingValues(bottom = 16.dp) // Add some bottom padding for content
        ) {
            // The order of these checks matters. A spinner shows only while the profile loads with
            // no user yet. Once a user exists, its content stays on screen even during a reload.
            // "Profile not found" appears only when loading has finished and there is still no
            // user.
            if (state.isLoadingProfile && state.user == null) {
                item {
                    CenteredProgressIndicator()
                }
            } else if (state.user != null) {
                val user = state.user

                // Including the user id in the key makes the lazy list treat a different user's
                // header as a new item, instead of reusing the old header's remembered state.
                item(key = "profile_header_${user?.id}") { // Key based on user ID
                    PublicProfileHeaderRevised(
                        user = state.user,
                        isOwnProfile = state.isOwnProfile,
                        friendshipStatus = state.friendshipStatus,
                        friendshipId = state.friendshipId,
                        onEditProfileClick = { navController.navigate(Screen.EditProfile.route) },
                        onSendRequestClick = { viewModel.sendFriendRequest() },
                        onCancelRequestClick = { viewModel.cancelFriendRequest() },
                        onAcceptRequestClick = { viewModel.acceptFriendRequest() },
                        onRemoveFriendClick = { viewModel.removeFriend() },
                        onMessageClick = { },
                        navController = navController
                    )
                }

                item(key = "profile_tabs") {
                    // Writing the new index into selectedTabIndex recomposes the screen and
                    // switches which list the when below emits.
                    ProfileTabs(selectedTabIndex = selectedTabIndex) { newIndex ->
                        selectedTabIndex = newIndex
                    }
                }

                // Indexes 0 and 1 follow the order of the titles in ProfileTabs; any other value
                // emits no items.
                when (selectedTabIndex) {
                    0 -> { // Regrets Tab
                        // The spinner replaces the list only when nothing is loaded yet. For
                        // example, a reload with three regrets already present keeps showing those
                        // three, while a load with none shows the spinner.
                        if (state.isLoadingRegrets && state.userRegrets.isEmpty()) {
                            item(key = "regrets_loading") { CenteredProgressIndicator() }
                        } else if (state.userRegrets.isEmpty()) {
                            item(key = "regrets_empty") {
                                EmptyStateText(text = "${state.user?.displayName ?: "This user"} hasn't posted any regrets yet.")
                            }
                        } else {
                            // LazyColumn requires keys to be unique among its items. The "regret_"
                            // prefix keeps these keys apart from the fixed header and tab keys,
                            // and two regrets with the same id in this list would make LazyColumn
                            // throw.
                            items(
                                items = state.userRegrets,
                                key = { regret -> "regret_${regret.id}" } // Use regret.id
                            ) { regret ->
                                UserProfileRegretItem(regret, state, viewModel, navController, userId)
                            }
                        }
                    }
                    1 -> { // Replies Tab
                        if (state.isLoadingReplies && state.userRepliedRegrets.isEmpty()) {
                            item(key = "replies_loading") { CenteredProgressIndicator() }
                        } else if (state.userRepliedRegrets.isEmpty()) {
                            item(key = "replies_empty") {
                                EmptyStateText(text = "${state.user?.displayName ?: "This user"} hasn't replied to any regrets yet.")
                            }
                        } else {
                            // The "reply_" prefix means a regret that appears in both tabs is a
                            // different lazy item in each.
                            items(
                                items = state.userRepliedRegrets,
                                key = { regret -> "reply_${regret.id}" } // Use regret.id
                            ) { regret ->
                                UserProfileRegretItem(regret, state, viewModel, navController, userId)
                            }
                        }
                    }
                }
            } else if (!state.isLoadingProfile) {
                // Reached only when there is no user and the profile is no longer loading.
                item {
                    EmptyStateText(text = "Profile not found")
                }
            }
        }
    }
}


// A regret on this profile, with the viewer's reaction and bookmark. Tapping another author opens
// that author's profile.
@Composable
private fun UserProfileRegretItem(
    regret: Regret,
    state: UserProfileState,
    viewModel: UserProfileViewModel,
    navController: NavController,
    userId: String
) {
    // Read here because shareRegret needs a Context inside the click lambda, and LocalContext
    // cannot be read from a non-composable lambda.
    val context = LocalContext.current
    // Tapping an author navigates only when the author id differs from this profile's userId, so
    // the same profile is not pushed again. The reaction is looked up by regret id and is null
    // when none is recorded. Comparing the bookmark entry with true makes a missing entry count as
    // not bookmarked.
    RegretItem(
        regret = regret,
        authorAvatarUrl = regret.author.avatar,
        currentUserId = null,
        onItemClick = { navController.navigate(Screen.RegretDetail.createRoute(it.id)) },
        onCommentClick = { navController.navigate(Screen.RegretDetail.createRoute(it.id)) },
        onAuthorClick = { if (it != userId) navController.navigate(Screen.UserProfile.createRoute(it)) },
        onShareClick = { shareRegret(context, it) },
        userReaction = state.userReactions[regret.id],
        onReactClick = viewModel::toggleReaction,
        onBookmarkClick = viewModel::toggleBookmark,
        isBookmarked = state.isBookmarkedMap[regret.id] == true
    )
}

// Regrets and Replies tabs under the profile header.
@Composable
private fun ProfileTabs(selectedTabIndex: Int, onTabSelected: (Int) -> Unit) {
    // The index passed back is the title's position in this list, so 0 is Regrets and 1 is
    // Replies, matching the when in UserProfileScreen.
    TabRow(selectedTabIndex = selectedTabIndex, containerColor = Color(0xFF111827)) {
        listOf("Regrets", "Replies").forEachIndexed { index, title ->
            Tab(
                selected = selectedTabIndex == index,
                onClick = { onTabSelected(index) },
                text = { Text(title) },
                selectedContentColor = Color.White
            )
        }
    }
}

@Composable
internal fun CenteredProgressIndicator() {
    // Fills the width with 30dp above and below, so the spinner sits centered inside a lazy list
    // row.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 30.dp),
        contentAlignment = Alignment.Center
    ) {
        CircularProgressIndicator()
    }
}

@Composable
internal fun EmptyStateText(text: String) {
    // Full width with centered text, so messages of any length sit in the middle of the list.
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(30.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodyMedium
    )
}



/**
 * Draws the cover-and-avatar block, then the name, handle, optional bio and info rows, and finally
 * one action area chosen from isOwnProfile and friendshipStatus. The request and edit actions come
 * in as callbacks, while the Message button navigates by itself.
 */
@Composable
internal fun PublicProfileHeaderRevised(
    user: User?,
    isOwnProfile: Boolean,
    friendshipStatus: FriendshipStatus,
    friendshipId: String?,
    onEditProfileClick: () -> Unit,
    onSendRequestClick: () -> Unit,
    onCancelRequestClick: () -> Unit,
    onAcceptRequestClick: () -> Unit,
    onRemoveFriendClick: () -> Unit,
    onMessageClick: () -> Unit,
    navController: NavController
) {
    val context = LocalContext.current

    // Both the block height and the avatar position are derived from this value. The avatar is
    // clipped to a circle, filled with the surface color, inset by 3dp and clipped again, so an
    // 80dp circle shows a 3dp ring around a 74dp image.
    val avatarSize = 80.dp // Define a variable for the avatar size

    // With avatarSize at 80dp, the stack is 150 + 40 = 190dp tall. The cover fills the top 150dp,
    // and the bottom-aligned avatar spans 110 to 190dp, so its upper half overlaps the cover. A
    // blank URL becomes null through takeIf, and each image uses the same drawable as placeholder
    // and error, so that drawable shows while loading, on failure, or when no URL is set.
    Column(modifier = Modifier.fillMaxWidth()) { // Main column for header content

        // 1. Cover Image & Avatar Stack
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(150.dp + (avatarSize / 2)) // Cover height + half avatar height
        ) {
            // Cover Image
            AsyncImage(
                model = ImageRequest.Builder(context)
                    .data(user?.coverImage?.takeIf { it.isNotBlank() })
                    .placeholder(R.drawable.cover)
                    .error(R.drawable.cover)
                    .crossfade(true)
                    .build(),
                contentDescription = "Cover Image",
                modifier = Modifier
                    .fillMaxWidth()
                    .height(150.dp)
                    .align(Alignment.TopCenter),
                contentScale = ContentScale.Crop
            )

            // Avatar, overlapping the bottom of the cover
            AsyncImage(
                model = ImageRequest.Builder(context)
                    .data(user?.avatar?.takeIf { it.isNotBlank() })
                    .placeholder(R.drawable.userprofff)
                    .error(R.drawable.userprofff)
                    .crossfade(true)
                    .build(),
                contentDescription = "Avatar",
                modifier = Modifier
                    .align(Alignment.BottomStart) // Align avatar to BottomStart of the Stack
                    .padding(start = 16.dp)    // Horizontal padding for the avatar
                    .size(avatarSize)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.surface) // Theme-aware background
                    .padding(3.dp) // Small padding to create a visual border gap
                    .clip(CircleShape),
                contentScale = ContentScale.Crop
            )
        }

        // 2. User Info, Action Buttons
        // This Column will contain name, username, bio, etc.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = 16.dp,
                    end = 16.dp,
                    top = 8.dp,    // Space from avatar area
                    bottom = 16.dp // Bottom padding for this section
                )
        ) {
            // With no user, only a 50dp spacer is drawn below the images.
            if (user != null) {
                Text(
                    text = user.displayName,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineSmall
                )
                Text(
                    text = "@${user.username}",
                    modifier = Modifier.padding(top = 2.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )

                // A null or blank bio, location or website is skipped entirely, so no empty text
                // or lone icon appears.
                if (!user.bio.isNullOrBlank()) {
                    Text(
                        text = user.bio,
                        modifier = Modifier.padding(top = 8.dp),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }

                Column(modifier = Modifier.padding(top = 10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    if (!user.location.isNullOrBlank() ) {
                        InfoChip(Icons.Default.LocationOn, user.location)
                    }
                    if (!user.website.isNullOrBlank()) {
                        InfoChip(Icons.Default.Link, user.website)
                    }
                    // The join date row appears only when createdAt is non-null, and
                    // formatTimestamp turns it into text.
                    user.createdAt?.let {
                        InfoChip(Icons.Default.CalendarMonth, "Joined ${formatTimestamp(it)}")
                    }
                }

                // Action Buttons
                Column(modifier = Modifier.fillMaxWidth()) {
                    // The two padding calls add up to 16dp above the button (8 + 8) and 8dp below
                    // it.
                    Box(modifier = Modifier
                        .padding(vertical = 8.dp)
                        .padding(top = 8.dp)
                    ) {
                        // The owner always sees Edit Profile, whatever friendshipStatus holds.
                        if (isOwnProfile) {
                            Button(
                                onClick = onEditProfileClick,
                                shape = RoundedCornerShape(12.dp),
                                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
                            ) { Text("Edit Profile") }
                        } else {
                            // Each status maps to one control: Send, Cancel or Accept for NONE and
                            // the two pending states, Remove plus Message for FRIENDS, an
                            // error-colored label for BLOCKED and ERROR, a 24dp spinner for
                            // LOADING, and nothing for SELF.
                            when (friendshipStatus) {
                                FriendshipStatus.NONE -> Button(onClick = onSendRequestClick, shape = RoundedCornerShape(12.dp)) { Text("Send Request") }
                                FriendshipStatus.PENDING_SENT -> OutlinedButton(onClick = onCancelRequestClick, shape = RoundedCornerShape(12.dp)) { Text("Cancel Request") }
                                FriendshipStatus.PENDING_RECEIVED -> OutlinedButton(onClick = onAcceptRequestClick, shape = RoundedCornerShape(12.dp)) { Text("Accept Request") }
                                FriendshipStatus.FRIENDS -> Row {
                                    OutlinedButton(onClick = onRemoveFriendClick, shape = RoundedCornerShape(12.dp)) { Text("Remove Friend") }
                                    Spacer(Modifier.width(8.dp))
                                    // Opens the chat route built from this profile user's id.
                                    Button(
                                        onClick = {

                                            navController.navigate(Screen.Chat.createRoute(user.id))


                                        },
                                        shape = RoundedCornerShape(12.dp)
                                    ) { Text("Message") }
                                }
                                FriendshipStatus.BLOCKED -> Text("Blocked", color = MaterialTheme.colorScheme.error)
                                FriendshipStatus.ERROR -> Text("Error", color = MaterialTheme.colorScheme.error)
                                FriendshipStatus.LOADING -> CircularProgressIndicator(modifier = Modifier.size(24.dp))
                                FriendshipStatus.SELF -> { /* Not applicable if !isOwnProfile */ }
                            }
                        }
                    }
                }
            } else {
                Spacer(modifier = Modifier.height(50.dp)) // Fallback height if no user data
            }
        }
    }
}

// InfoChip Helper
@Composable
private fun InfoChip(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    text: String
) {
    // Places a 14dp icon and its text on one vertically centered row, both tinted
    // onSurfaceVariant.
    Row(
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null contentDescription makes accessibility services read only the text next to the
        // icon.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(Modifier.width(4.dp))
        Text(
            text = text,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
