/*
 * Shows a button whose icon and label reflect a visibility flag owned by the caller and flip it on
 * click, so whatever reads the same state recomposes.
 */
package com.example.regretify.ui.theme.screens.auth

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class PasswordToggleIcon(
    private val passwordVisible: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // The icon names the action a click takes: while the password is visible, it offers
        // hiding.
        val (icon, description) = if (passwordVisible.value) {
            Icons.Filled.VisibilityOff to "Hide password"
        } else {
            Icons.Filled.Visibility to "Show password"
        }
        // Flips password visibility; the callback is cached across recompositions.
        val onToggle: () -> Unit = remember { { passwordVisible.value = !passwordVisible.value } }
        IconButton(onClick = onToggle) {
            // The description is the icon's contentDescription, read aloud by screen readers.
            Icon(icon, description)
        }
    }
}
