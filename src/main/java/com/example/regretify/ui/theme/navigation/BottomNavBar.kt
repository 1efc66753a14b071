/*
 * Draws the bottom navigation bar from bottomNavItems, marking a tab selected when its route
 * appears anywhere in the current destination's hierarchy, and badging the Notifications tab with
 * the unread count from NotificationViewModel. Both the back stack entry and the view model's
 * uiState are read as Compose state, so the bar recomposes when either the destination or the
 * count changes. Tapping a tab navigates to its route while saving the state of the tab being left
 * and restoring the state of the one entered.
 */
package com.example.regretify.ui.theme.navigation

import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import com.example.regretify.viewmodel.NotificationViewModel

/** The tabs of the shell; Notifications carries the unread count as a badge. */
@Composable
fun BottomNavBar(navController: NavHostController, vm: NotificationViewModel) {
    // Reading the collected value during composition subscribes to uiState, so a new unread count
    // redraws the bar.
    val unreadCount = vm.uiState.collectAsState().value.unreadCount
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    val currentDestination = navBackStackEntry?.destination

    NavigationBar(containerColor = Color(0xFF111827)) {
        bottomNavItems.forEach { item ->
            val title = stringResource(item.titleResId)
            NavigationBarItem(
                selected = currentDestination?.hierarchy?.any { it.route == item.route } == true,
                onClick = {
                    // Tabs keep their own back stack: leaving one saves it, coming back restores it.
                    navController.navigate(item.route) {
                        // Pops everything above the graph's start destination and saves it, so
                        // switching tabs never stacks one tab's screens on another's.
                        popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                        // Tapping the tab already on top reuses that entry instead of pushing a
                        // copy.
                        launchSingleTop = true
                        restoreState = true
                    }
                },
                icon = {
                    if (item == BottomNavItem.Notifications && unreadCount > 0) {
                        // The badge appears only for a count above zero; for example 3 shows the
                        // text "3".
                        BadgedBox(badge = { Badge { Text(unreadCount.toString()) } }) {
                            Icon(item.icon, contentDescription = null)
                        }
                    } else {
                        Icon(item.icon, contentDescription = null)
                    }
                },
                label = { Text(title, style = MaterialTheme.typography.labelSmall, maxLines = 1) }
            )
        }
    }
}
