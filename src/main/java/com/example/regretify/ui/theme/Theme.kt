package com.example.regretify.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Always dark: the screens write white text on dark bars (0xFF111827), with the green accent
 * (0xFF059669) and the sky-blue highlight (0xFF38BDF8) they hard-code.
 */
private val RegretifyColorScheme = darkColorScheme(
    primary = Color(0xFF059669),
    onPrimary = Color.White,
    primaryContainer = Color(0xFF065F46),
    onPrimaryContainer = Color.White,
    secondary = Color(0xFF38BDF8),
    secondaryContainer = Color(0xFF065F46),
    onSecondaryContainer = Color.White,
    background = Color(0xFF0B1120),
    onBackground = Color.White,
    surface = Color(0xFF111827),
    onSurface = Color.White,
    surfaceVariant = Color(0xFF1F2937),
    onSurfaceVariant = Color(0xFF9CA3AF)
)

@Composable
fun RegretifyTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = RegretifyColorScheme, typography = Typography(), content = content)
}
