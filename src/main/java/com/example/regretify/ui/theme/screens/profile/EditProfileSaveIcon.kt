/*
 * Chooses what the save button shows from the edit-profile state: a check mark when nothing is
 * running, otherwise a 24 dp spinner.
 */
package com.example.regretify.ui.theme.screens.profile

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.regretify.viewmodel.EditProfileState

// Shows a spinner while the profile or an image is being saved, otherwise the save check mark.
@Composable
internal fun EditProfileSaveIcon(state: State<EditProfileState>) {
    // The check mark appears only when all three flags are false. Any one of them being true,
    // whether the profile save, the avatar upload or the cover upload, switches to the spinner.
    // Reading state.value here makes the icon recompose when the state changes.
    if (!state.value.isLoading && !state.value.isUploadingAvatar && !state.value.isUploadingCover) {
        Icon(imageVector = Icons.Default.Check, contentDescription = "Save Profile")
    } else {
        CircularProgressIndicator(modifier = Modifier.size(24.dp))
    }
}
