/*
 * Holds the state of a profile-editing screen in one StateFlow and turns screen events into calls
 * to the user repository. Creating the view model loads the current profile and fills the editable
 * text inputs from it. Saving compares those inputs against the loaded user and sends only changed
 * fields. Avatar and cover uploads go straight to the repository and replace the stored user on
 * success. Each operation has its own loading flag, and the operations share one error field and
 * one success flag.
 */
package com.example.regretify.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.regretify.models.domain.User
import com.example.regretify.models.dto.UpdateProfileRequest
import com.example.regretify.repository.AuthRepository
import com.example.regretify.repository.UserRepository
import com.example.regretify.utils.ResultWrapper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.io.InputStream

class EditProfileViewModel(
    private val userRepository: UserRepository,
    private val authRepository: AuthRepository
) : ViewModel() {

    private val TAG = "EditProfileVM"

    /**
     * Every change goes through update {}, which copies the current state atomically, so handlers
     * running on different coroutines do not overwrite each other's fields.
     */
    private val _uiState = MutableStateFlow(EditProfileState())
    val uiState: StateFlow<EditProfileState> = _uiState.asStateFlow()

    init {
        // Loading starts at construction; until it succeeds, user stays null and updateProfile
        // does nothing.
        loadInitialProfile()
    }

    private fun loadInitialProfile() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingInitial = true, error = null) }
            when (val result = userRepository.getUserProfile()) {
                is ResultWrapper.Success -> {
                    val user = result.data
                    // A blank or null name falls back to the username: name "" with username "ann"
                    // gives nameInput "ann".
                    _uiState.update { it.copy(
                        isLoadingInitial = false,
                        user = user,
                        nameInput = user.name.takeIf { !it.isNullOrBlank() } ?: user.username,
                        usernameInput = user.username,
                        bioInput = user.bio ?: "",
                        locationInput = user.location ?: "",
                        websiteInput = user.website ?: ""
                    )}
                }
                is ResultWrapper.Error -> {
                    // Initial load failures use isLoadingInitial and a prefixed message, so the
                    // screen can tell them apart from save errors.
                    _uiState.update { it.copy(isLoadingInitial = false, error = "Failed to load profile: ${result.message}") }
                    Log.e(TAG, "Error loading initial profile: ${result.message}")
                }
                is ResultWrapper.Loading -> { /* State handled */ }
            }
        }
    }

    // --- Event Handlers ---
    fun onNameChange(value: String) { _uiState.update { it.copy(nameInput = value) } }
    fun onUsernameChange(value: String) { _uiState.update { it.copy(usernameInput = value) } }
    fun onBioChange(value: String) { _uiState.update { it.copy(bioInput = value) } }
    fun onLocationChange(value: String) { _uiState.update { it.copy(locationInput = value) } }
    fun onWebsiteChange(value: String) { _uiState.update { it.copy(websiteInput = value) } }

    fun updateProfile() {
        val currentState = _uiState.value
        // If no profile has loaded yet, saving returns silently without setting an error.
        val currentUser = currentState.user ?: return

        // Each field equal to the value it was prefilled with becomes null, which the request
        // treats as not sent.
        val nameToSend = currentState.nameInput.takeIf { it != (currentUser.name.takeIf { n -> !n.isNullOrBlank() } ?: currentUser.username) }
        val usernameToSend = currentState.usernameInput.takeIf { it != currentUser.username }
        val bioToSend = currentState.bioInput.takeIf { it != (currentUser.bio ?: "") }
        val locationToSend = currentState.locationInput.takeIf { it != (currentUser.location ?: "") }
        val websiteToSend = currentState.websiteInput.takeIf { it != (currentUser.website ?: "") }

        val request = UpdateProfileRequest(
            name = nameToSend, username = usernameToSend,
            bio = bioToSend, location = locationToSend, website = websiteToSend
        )

        // When nothing changed, no request is made, but updateSuccess is still set so the screen
        // reacts as it does after a real save.
        if (request.name == null && request.username == null && request.bio == null && request.location == null && request.website == null) {
            Log.d(TAG, "No profile text changes detected.")
            _uiState.update { it.copy(updateSuccess = true) }
            return
        }

        viewModelScope.launch {
            // Clearing updateSuccess first stops an earlier success from being read as this one.
            _uiState.update { it.copy(isLoading = true, error = null, updateSuccess = false) }
            when (val result = userRepository.updateUserProfile(request)) {
                is ResultWrapper.Success -> {
                    val updatedUser = result.data
                    // The inputs are refilled from the server's returned user, so the next save
                    // compares against the saved values rather than the old ones.
                    _uiState.update { it.copy(
                        isLoading = false, user = updatedUser, updateSuccess = true,
                        nameInput = updatedUser.name.takeIf { !it.isNullOrBlank() } ?: updatedUser.username,
                        usernameInput = updatedUser.username,
                        bioInput = updatedUser.bio ?: "",
                        locationInput = updatedUser.location ?: "",
                        websiteInput = updatedUser.website ?: ""
                    )}
                }
                is ResultWrapper.Error -> {
                    // Save errors pass the repository message through unchanged, without the
                    // prefix used for load errors.
                    _uiState.update { it.copy(isLoading = false, error = result.message) }
                    Log.e(TAG, "Error updating profile: ${result.message}")
                }
                is ResultWrapper.Loading -> { /* Handled by isLoading */ }
            }
        }
    }

    // --- Accept file details directly ---
    fun updateAvatar(inputStream: InputStream, fileName: String, mimeType: String) {
        // Avatar and cover each have their own uploading flag, so one upload's progress does not
        // hide or end the other's; the stream is handed to the repository and is not closed here.
        viewModelScope.launch {
            _uiState.update { it.copy(isUploadingAvatar = true, error = null, updateSuccess = false) }
            // Pass file details directly to repository
            when (val result = userRepository.updateUserAvatar(inputStream, fileName, mimeType)) {
                is ResultWrapper.Success -> {
                    // Only the user is replaced; updateSuccess stays false after an upload.
                    _uiState.update { it.copy(isUploadingAvatar = false, user = result.data) }
                }
                is ResultWrapper.Error -> {
                    _uiState.update { it.copy(isUploadingAvatar = false, error = result.message) }
                    Log.e(TAG, "Error uploading avatar: ${result.message}")
                }
                is ResultWrapper.Loading -> {}
            }
        }
    }

    // --- Accept file details directly ---
    fun updateCoverImage(inputStream: InputStream, fileName: String, mimeType: String) {
        viewModelScope.launch {
            _uiState.update { it.copy(isUploadingCover = true, error = null, updateSuccess = false) }
            // Pass file details directly to repository
            when (val result = userRepository.updateUserCoverImage(inputStream, fileName, mimeType)) {
                is ResultWrapper.Success -> {
                    // Only user changes; the text inputs keep any unsaved edits, and the next save
                    // diffs them against this returned user.
                    _uiState.update { it.copy(isUploadingCover = false, user = result.data) }
                }
                is ResultWrapper.Error -> {
                    _uiState.update { it.copy(isUploadingCover = false, error = result.message) }
                    Log.e(TAG, "Error uploading cover image: ${result.message}")
                }
                is ResultWrapper.Loading -> {}
            }
        }
    }

    // --- Helper functions ---
    fun clearError() { _uiState.update { it.copy(error = null) } }
    /**
     * updateSuccess is a one-shot event; the screen must reset it after reacting so the event is not
     * handled twice.
     */
    fun consumeSuccessEvent() { _uiState.update { it.copy(updateSuccess = false) } }
}
