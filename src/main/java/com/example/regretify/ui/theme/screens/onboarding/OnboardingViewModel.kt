package com.example.regretify.ui.theme.screens.onboarding

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.example.regretify.data.local.UserPreferences

import kotlinx.coroutines.launch

class OnboardingViewModel(private val userPreferences: UserPreferences) : ViewModel() {

    /**
     * Returns before the write finishes. The write is cancelled if the ViewModel is cleared first.
     */
    fun setOnboardingCompleted() {
        viewModelScope.launch {
            userPreferences.setOnboardingCompleted(true)
        }
    }
}
