package com.example.regretify.ui.theme.screens.home

/**
 * Empty class with no members, state or behavior of its own.
 */
class HomeScreen {
}
