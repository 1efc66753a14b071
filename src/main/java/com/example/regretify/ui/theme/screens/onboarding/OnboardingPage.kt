package com.example.regretify.ui.theme.screens.onboarding

/**
 * One page's title, description and illustration resource; type defaults to GIF.
 */
data class OnboardingPage (
    val title: String,
    val description: String,
    val illustrationResId: Int,
    val illustrationType: IllustrationType = IllustrationType.GIF
)
