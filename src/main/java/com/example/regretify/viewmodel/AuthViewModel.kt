/*
 * Drives the sign-in screen by holding the typed email, password and username as separate flows,
 * plus one AuthScreenState that the UI observes. On creation it looks for a stored token and, if
 * one exists, loads the profile; if that load fails, it clears the token. Login, register and
 * Google sign-in each set a loading state with error and success cleared, call the repository in
 * viewModelScope, and then pass the result to handleAuthSuccess or handleAuthError. Logout
 * replaces the whole state and empties the inputs, while clearError and resetLoginSuccessFlag let
 * the UI acknowledge one-off results.
 */
package com.example.regretify.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.regretify.models.domain.User
import com.example.regretify.repository.AuthRepository
import com.example.regretify.utils.ResultWrapper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AuthViewModel(private val authRepository: AuthRepository) : ViewModel() {

    /**
     * Every change goes through update with copy or through a full replacement, so any field not
     * named in a copy keeps its previous value.
     */
    private val _screenState = MutableStateFlow(AuthScreenState())
    val screenState: StateFlow<AuthScreenState> = _screenState.asStateFlow()

    /**
     * The inputs are kept outside AuthScreenState so that typing does not rewrite the screen
     * state; login and register read the current values only when they are called.
     */
    private val _email = MutableStateFlow("")
    val email: StateFlow<String> = _email.asStateFlow()
    private val _password = MutableStateFlow("")
    val password: StateFlow<String> = _password.asStateFlow()

    private val _username = MutableStateFlow("")
    val username: StateFlow<String> = _username.asStateFlow()

    init {
        // Check login status when ViewModel is created
        checkInitialLoginStatus()
    }

    private fun checkInitialLoginStatus() {
        viewModelScope.launch {
            // checkStatusComplete stays false until one of the branches below sets it, so the UI
            // can tell a pending check from a finished one.
            _screenState.update { it.copy(isLoading = true, checkStatusComplete = false) }

            val hasToken = authRepository.checkLoggedInStatus()
            if (hasToken) {
                Log.d("AuthViewModel", "Token found, fetching profile...")
                // Token exists, try to fetch profile
                when (val profileResult = authRepository.getCurrentUserProfile()) {
                    is ResultWrapper.Success -> {
                        Log.d("AuthViewModel", "Profile fetched successfully for ${profileResult.data.username}")
                        _screenState.update {
                            it.copy(
                                isLoading = false,
                                loggedInUser = profileResult.data,
                                isLoginSuccess = true,
                                checkStatusComplete = true
                            )
                        }
                    }
                    is ResultWrapper.Error -> {
                        Log.w("AuthViewModel", "Failed to fetch profile with existing token: ${profileResult.message}")
                        // Token might be invalid/expired, clear it and show login
                        authRepository.logout() // Clear bad token
                        // The message is fixed here rather than taken from profileResult, and
                        // loggedInUser is set to null so that no earlier user remains shown.
                        _screenState.update {
                            it.copy(
                                isLoading = false,
                                error = "Session expired. Please log in again.",
                                loggedInUser = null,
                                isLoginSuccess = false,
                                checkStatusComplete = true
                            )
                        }
                    }
                    is ResultWrapper.Loading -> {
                        Log.d("AuthViewModel", "getCurrentUserProfile returned Loading state unexpectedly.")
                    }
                }
            } else {
                Log.d("AuthViewModel", "No token found.")
                // No token, show login
                _screenState.update {
                    it.copy(
                        isLoading = false,
                        loggedInUser = null,
                        isLoginSuccess = false,
                        checkStatusComplete = true
                    )
                }
            }
        }
    }

    fun onGoogleSignInResult(idToken: String?) {
        // A null token fails at once, without touching isLoading or calling the repository.
        if (idToken == null) {
            _screenState.update { it.copy(error = "Google Sign-In failed.") }
            return
        }

        viewModelScope.launch {
            // Clearing error and isLoginSuccess first means a later success or failure always
            // shows up as a state change.
            _screenState.update { it.copy(isLoading = true, error = null, isLoginSuccess = false) }
            when (val result = authRepository.googleSignIn(idToken)) {
                is ResultWrapper.Success -> {
                    // The result carries the user and whether the profile is complete
                    val (user, isProfileComplete) = result.data
                    // Here the completion flag comes from the repository, whereas email login and
                    // register always pass true.
                    handleAuthSuccess(user, isProfileComplete)
                }
                is ResultWrapper.Error -> handleAuthError(result)
                is ResultWrapper.Loading -> { /* Ignore */ }
            }
        }
    }

    fun onEmailChange(value: String) {
        _email.value = value
    }

    fun onPasswordChange(value: String) {
        _password.value = value
    }

    fun onUsernameChange(value: String) {
        _username.value = value
    }

    fun login() {
        viewModelScope.launch {
            _screenState.update { it.copy(isLoading = true, error = null, isLoginSuccess = false) }
            // The email is trimmed but the password is sent as typed, so leading or trailing
            // spaces count as part of the password.
            val currentEmail = email.value.trim()
            val currentPassword = password.value

            when (val result = authRepository.login(currentEmail, currentPassword)) {
                is ResultWrapper.Success -> handleAuthSuccess(result.data, true)
                is ResultWrapper.Error -> handleAuthError(result)
                is ResultWrapper.Loading -> { /* Ignore */ }
            }
        }
    }

    fun register() {
        viewModelScope.launch {
            _screenState.update { it.copy(isLoading = true, error = null, isLoginSuccess = false) }
            // The username and email are trimmed before the call; the password is passed
            // unchanged, as in login.
            when (val result = authRepository.register(username.value.trim(), email.value.trim(), password.value)) {
                is ResultWrapper.Success -> handleAuthSuccess(result.data, true)
                is ResultWrapper.Error -> handleAuthError(result)
                is ResultWrapper.Loading -> { /* Ignore */ }
            }
        }
    }

    fun logout() {
        viewModelScope.launch {
            authRepository.logout()
            // Reset state completely on logout
            _screenState.value = AuthScreenState(checkStatusComplete = true)
            _email.value = ""
            _password.value = ""
            _username.value = ""
        }
    }

    /**
     * This is the shared end point for all three sign-in paths. It also sets checkStatusComplete
     * to true, so a successful sign-in counts as a finished status check.
     */
    private fun handleAuthSuccess(user: User, isProfileComplete: Boolean) {
        _screenState.update {
            it.copy(
                isLoading = false,
                error = null,
                loggedInUser = user,
                isLoginSuccess = true,
                checkStatusComplete = true,
                isProfileComplete = isProfileComplete // Set the completion status
            )
        }
    }

    /**
     * Only the loading, error and success fields change; loggedInUser and checkStatusComplete keep their
     * previous values.
     */
    private fun handleAuthError(errorResult: ResultWrapper.Error) {
        _screenState.update {
            it.copy(
                isLoading = false,
                error = errorResult.message,
                isLoginSuccess = false
            )
        }
    }

    fun clearError() {
        // This lets the UI dismiss a shown error without changing the loading, user or success
        // fields.
        _screenState.update { it.copy(error = null) }
    }

    /**
     * Clears isLoginSuccess alone, leaving the user and error fields as they are.
     */
    fun resetLoginSuccessFlag() {
        _screenState.update { it.copy(isLoginSuccess = false) }
    }
}
