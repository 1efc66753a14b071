/*
 * Holds the profile-editing UI state: flags for the initial load, the save and each image upload,
 * the loaded user, the error or success result, and the editable text inputs.
 */
package com.example.regretify.viewmodel

import com.example.regretify.models.domain.User

/**
 * The defaults describe the screen before loading ends: only isLoadingInitial is true, user is
 * null and every input is empty.
 */
data class EditProfileState(
    // Initial loading, tracked separately from isLoading
    val isLoadingInitial: Boolean = true,
    val isLoading: Boolean = false,
    val isUploadingAvatar: Boolean = false,
    val isUploadingCover: Boolean = false,
    val user: User? = null,
    val error: String? = null,
    val updateSuccess: Boolean = false,
    // Editable fields
    val nameInput: String = "",
    val usernameInput: String = "",
    val bioInput: String = "",
    val locationInput: String = "",
    val websiteInput: String = ""
)
