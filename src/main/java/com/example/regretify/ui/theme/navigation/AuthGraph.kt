/*
 * Holds five BottomNavItem entries in a fixed order for navigation.
 */
package com.example.regretify.ui.theme.navigation

val bottomNavItems = listOf(
    BottomNavItem.Feed,
    BottomNavItem.Friends,
    BottomNavItem.Messages,
    BottomNavItem.Notifications,
    BottomNavItem.Profile
)
