package com.example.regretify.ui.theme.screens.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.example.regretify.viewmodel.EditProfileState
import com.example.regretify.viewmodel.EditProfileViewModel

// Save action of the edit-profile top bar; disabled while any save or upload is running.
@Composable
internal fun RowScope.EditProfileTopBarAction(viewModel: EditProfileViewModel, state: State<EditProfileState>) {
    // Disabling under the same three flags as the icon keeps a second updateProfile from starting
    // while a save or image upload runs.
    IconButton(onClick = { viewModel.updateProfile() }, content = {
        EditProfileSaveIcon(state)
    }, enabled = !state.value.isLoading && !state.value.isUploadingAvatar && !state.value.isUploadingCover)
}
