/*
 * Builds the signed-in app shell: a modal drawer wraps a Scaffold whose bottom bar and body share
 * one inner navigation controller, so tabs, drawer items and in-shell screens all move through the
 * same back stack. MainAppScaffold creates that controller, the drawer state, a coroutine scope
 * and a notification view model, then hands them down to the drawer content, the bottom bar and
 * MainNavHost. Opening and closing the drawer are suspend calls, so the callbacks handed to the
 * drawer and the feed launch them in the remembered scope. The outer controller is passed through
 * unchanged to the screens that can leave the shell.
 */
package com.example.regretify.ui.theme.navigation

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.example.regretify.RegretifyApplication
import com.example.regretify.ui.theme.components.AppDrawerContent
import com.example.regretify.ui.theme.screens.Feed.FeedScreen
import com.example.regretify.ui.theme.screens.bookmarks.BookmarksScreen
import com.example.regretify.ui.theme.screens.community.CommunityCreateScreen
import com.example.regretify.ui.theme.screens.community.CommunityDetailScreen
import com.example.regretify.ui.theme.screens.community.CommunityListScreen
import com.example.regretify.ui.theme.screens.community.GroupChatScreen
import com.example.regretify.ui.theme.screens.conversation.ChatScreen
import com.example.regretify.ui.theme.screens.conversation.ConversationsListScreen
import com.example.regretify.ui.theme.screens.friends.FriendsScreen
import com.example.regretify.ui.theme.screens.notification.NotificationScreen
import com.example.regretify.ui.theme.screens.profile.EditProfileScreen
import com.example.regretify.ui.theme.screens.profile.ProfileScreen
import com.example.regretify.ui.theme.screens.profile.UserProfileScreen
import com.example.regretify.ui.theme.screens.regret.CreateRegretScreen
import com.example.regretify.ui.theme.screens.regret.EditRegretScreen
import com.example.regretify.ui.theme.screens.regret.RegretDetailScreen
import com.example.regretify.ui.theme.screens.search.SearchScreen
import com.example.regretify.viewmodel.AuthViewModel
import com.example.regretify.viewmodel.NotificationViewModel
import com.example.regretify.viewmodel.ViewModelFactory
import kotlinx.coroutines.launch

@Composable
fun MainAppScaffold(
    app:                 RegretifyApplication,
    authViewModel:       AuthViewModel,
    outerNavController:  NavHostController
) {
    // Bottom navigation controller — only for the tabs inside the shell
    val bottomNavController = rememberNavController()
    // Starts closed; rememberDrawerState keeps the open or closed value across recompositions, so
    // redrawing the shell does not reset the drawer.
    val drawerState         = rememberDrawerState(DrawerValue.Closed)
    // The scope is bound to this composition, so a pending open or close is cancelled if the shell
    // leaves the screen.
    val coroutineScope      = rememberCoroutineScope()
    // Obtained here, above the inner NavHost, so the bottom bar and NotificationScreen get the
    // same instance; calling viewModel() inside a composable destination would instead scope it to
    // that destination's back-stack entry.
    val notificationViewModel: NotificationViewModel = viewModel(factory = ViewModelFactory(app))

    // The drawer items receive bottomNavController, not the outer one, so choosing an item
    // navigates inside the shell.
    ModalNavigationDrawer(
        drawerState    = drawerState,
        // Swipe gestures are only enabled while the drawer is open
        gesturesEnabled = drawerState.isOpen,
        drawerContent  = {
            AppDrawerContent(
                authViewModel     = authViewModel,
                navController     = bottomNavController,
                onCloseDrawer     = { coroutineScope.launch { drawerState.close() } }
            )
        }
    ) {
        // The Scaffold measures the bottom bar and passes its size in paddingValues, which
        // MainNavHost applies to every destination.
        Scaffold(
            bottomBar = { BottomNavBar(navController = bottomNavController, vm = notificationViewModel) },
            content   = { paddingValues ->
                MainNavHost(
                    app                   = app,
                    navController         = bottomNavController,
                    authViewModel         = authViewModel,
                    outerNavController    = outerNavController,
                    notificationViewModel = notificationViewModel,
                    paddingValues         = paddingValues,
                    onOpenDrawer          = { coroutineScope.launch { drawerState.open() } }
                )
            }
        )
    }
}

/**
 * Maps each in-shell route to its screen. Path arguments are read from the back-stack entry's
 * Bundle, and most are turned from null into an empty string with orEmpty, so those screens never
 * receive a null id.
 */
@Composable
fun MainNavHost(
    app:                  RegretifyApplication,
    navController:        NavHostController,
    authViewModel:        AuthViewModel,
    outerNavController:   NavHostController,
    notificationViewModel: NotificationViewModel,
    paddingValues:        PaddingValues,
    onOpenDrawer:         () -> Unit,
) {
    // Feed is the start destination, so the shell opens on the feed and it sits at the bottom of
    // the inner back stack.
    NavHost(
        navController    = navController,
        startDestination = Screen.Feed.route,
        // Apply padding so content sits above the bottom bar
        modifier         = Modifier.padding(paddingValues)
    ) {
        // Only the feed receives onOpenDrawer; because swiping is disabled while the drawer is
        // closed, its navigation icon is the only way this code provides to open the drawer.
        composable(Screen.Feed.route) {
            FeedScreen(
                app                = app,
                navController      = navController,
                outerNavController = outerNavController,
                authViewModel      = authViewModel,
                onNavigationIconClick = onOpenDrawer
            )
        }
        // This and the next few destinations get only app and the inner controller, so any
        // navigation they perform stays inside the shell.
        composable(Screen.Bookmarks.route) {
            BookmarksScreen(app = app, navController = navController)
        }
        composable(Screen.Friends.route) {
            FriendsScreen(app = app, navController = navController)
        }
        composable(Screen.Search.route) {
            SearchScreen(app = app, navController = navController)
        }
        composable(Screen.CreateRegret.route) {
            CreateRegretScreen(app = app, navController = navController)
        }
        // The name passed to navArgument must match the placeholder in the route string for the
        // value to be parsed; if it is missing, orEmpty hands the screen an empty id.
        composable(
            route     = Screen.RegretDetail.route,
            arguments = listOf(navArgument("regretId") { type = NavType.StringType })
        ) { backStackEntry ->
            RegretDetailScreen(
                app                = app,
                navController      = navController,
                outerNavController = outerNavController,
                regretId           = backStackEntry.arguments?.getString("regretId").orEmpty()
            )
        }
        // Uses the same literal key as the detail route, not a constant, so renaming the
        // placeholder in Screen.EditRegret.route requires changing both strings here.
        composable(
            route     = Screen.EditRegret.route,
            arguments = listOf(navArgument("regretId") { type = NavType.StringType })
        ) { backStackEntry ->
            EditRegretScreen(
                app           = app,
                navController = navController,
                regretId      = backStackEntry.arguments?.getString("regretId").orEmpty()
            )
        }
        // Profile is one of three destinations, with Feed and RegretDetail, that receive
        // outerNavController and so can navigate outside this shell.
        composable(Screen.Profile.route) {
            ProfileScreen(
                app                = app,
                authViewModel      = authViewModel,
                navController      = navController,
                outerNavController = outerNavController
            )
        }
        composable(Screen.EditProfile.route) {
            EditProfileScreen(app = app, navController = navController)
        }
        // The key used to declare the argument is the same constant used to read it, so the two
        // cannot drift apart.
        composable(
            route     = Screen.UserProfile.route,
            arguments = listOf(navArgument(Screen.UserProfile.ARG_USER_ID) { type = NavType.StringType })
        ) { backStackEntry ->
            UserProfileScreen(
                navController = navController,
                app           = app,
                userId        = backStackEntry.arguments?.getString(Screen.UserProfile.ARG_USER_ID).orEmpty()
            )
        }
        composable(Screen.ConversationsList.route) {
            ConversationsListScreen(app = app, navController = navController)
        }
        // Takes two string arguments; only the recipient is required.
        composable(
            route     = Screen.Chat.route,
            arguments = listOf(
                navArgument(Screen.Chat.ARG_RECIPIENT_ID) { type = NavType.StringType },
                navArgument(Screen.Chat.ARG_CONVERSATION_ID) {
                    // Marked nullable and read without orEmpty, so with recipient "u1" and no
                    // conversation id, ChatScreen gets recipientId "u1" and conversationId null
                    // rather than an empty string.
                    type     = NavType.StringType
                    nullable = true
                }
            )
        ) { backStackEntry ->
            ChatScreen(
                app            = app,
                navController  = navController,
                recipientId    = backStackEntry.arguments?.getString(Screen.Chat.ARG_RECIPIENT_ID).orEmpty(),
                conversationId = backStackEntry.arguments?.getString(Screen.Chat.ARG_CONVERSATION_ID)
            )
        }
        // Gets the instance created in MainAppScaffold, so this screen and the bottom bar read and
        // change one shared notification state.
        composable(Screen.Notifications.route) {
            NotificationScreen(
                app           = app,
                navController = navController,
                viewModel     = notificationViewModel
            )
        }
        // Like the other argument-free destinations, the community list and creation screens only
        // get app and the inner controller.
        composable(Screen.CommunityList.route) {
            CommunityListScreen(app = app, navController = navController)
        }
        composable(Screen.CommunityCreate.route) {
            CommunityCreateScreen(app = app, navController = navController)
        }
        // CommunityDetail and GroupChat each read their own ARG_COMMUNITY_ID constant, so each key
        // must match the placeholder in its own route.
        composable(
            route     = Screen.CommunityDetail.route,
            arguments = listOf(navArgument(Screen.CommunityDetail.ARG_COMMUNITY_ID) { type = NavType.StringType })
        ) { backStackEntry ->
            CommunityDetailScreen(
                app           = app,
                navController = navController,
                communityId   = backStackEntry.arguments?.getString(Screen.CommunityDetail.ARG_COMMUNITY_ID).orEmpty()
            )
        }
        composable(
            route     = Screen.GroupChat.route,
            arguments = listOf(navArgument(Screen.GroupChat.ARG_COMMUNITY_ID) { type = NavType.StringType })
        ) { backStackEntry ->
            GroupChatScreen(
                app           = app,
                navController = navController,
                communityId   = backStackEntry.arguments?.getString(Screen.GroupChat.ARG_COMMUNITY_ID).orEmpty()
            )
        }
    }
}
