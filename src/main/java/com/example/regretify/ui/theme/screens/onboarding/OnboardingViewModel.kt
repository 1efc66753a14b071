package com.example.regretify.ui.theme.screens.onboarding

import androidx.lifecycle.ViewModel

import com.example.regretify.data.local.UserPreferences

class OnboardingViewModel(private val userPreferences: UserPreferences) : ViewModel() {

    /**
     * Returns once the flag is stored; the caller awaits it before leaving the screen, so clearing
     * this ViewModel cannot cancel the write.
     */
    suspend fun setOnboardingCompleted() {
        userPreferences.setOnboardingCompleted(true)
    }
}
