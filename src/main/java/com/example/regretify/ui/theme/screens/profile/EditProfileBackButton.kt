package com.example.regretify.ui.theme.screens.profile

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

// Navigation icon of the edit-profile top bar: goes back to the previous screen.
@Composable
internal fun EditProfileBackButton(navController: NavController) {
    // The Boolean from popBackStack is ignored, so a press with nothing to pop does nothing more.
    IconButton(onClick = { navController.popBackStack() }, content = {
        Icon(imageVector = Icons.Default.ArrowBack, contentDescription = "Back")
    })
}
