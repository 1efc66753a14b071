package com.example.regretify.ui.theme.screens.comment

/**
 * Empty class with no members, state or behavior of its own.
 */
class CommentScreen {
}
