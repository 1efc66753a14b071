/*
 * Describes each bottom bar destination as a singleton that pairs a navigation route, a string
 * resource for its title and an icon. Routes come from the matching Screen objects, so a change to
 * a Screen route carries over here without editing this file.
 */
package com.example.regretify.ui.theme.navigation

import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Person
import androidx.compose.ui.graphics.vector.ImageVector

import com.example.regretify.R

/**
 * titleResId is a string resource id rather than text, so the label has to be resolved through
 * resources before it is shown.
 */
sealed class BottomNavItem(
    val route: String,
    @StringRes val titleResId: Int,
    val icon: ImageVector
) {
    object Feed : BottomNavItem(
        route = Screen.Feed.route,
        titleResId = R.string.bottom_nav_feed,
        icon = Icons.Default.Home
    )

    object Friends : BottomNavItem(
        route = Screen.Friends.route,
        titleResId = R.string.bottom_nav_friends,
        icon = Icons.Default.People
    )

    object Communities : BottomNavItem(
        route = Screen.CommunityList.route,
        titleResId = R.string.bottom_nav_communities,
        icon = Icons.Default.Forum
    )

    /**
     * Messages uses the argument-free conversations route, not Chat, so it needs no recipient id
     * to open.
     */
    object Messages : BottomNavItem(
        route = Screen.ConversationsList.route,
        titleResId = R.string.bottom_nav_messages,
        icon = Icons.Default.Chat
    )

    object Notifications : BottomNavItem(
        route = Screen.Notifications.route,
        titleResId = R.string.bottom_nav_notifications,
        icon = Icons.Default.Notifications
    )

    object Profile : BottomNavItem(
        route = Screen.Profile.route,
        titleResId = R.string.bottom_nav_profile,
        icon = Icons.Default.Person
    )
}
