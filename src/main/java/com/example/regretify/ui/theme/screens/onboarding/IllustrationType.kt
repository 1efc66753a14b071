package com.example.regretify.ui.theme.screens.onboarding

/**
 * The two illustration kinds, GIF and VIDEO, chosen per onboarding page.
 */
enum class IllustrationType {GIF,VIDEO}
