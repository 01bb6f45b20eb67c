/*
 * Wraps content in Material 3 with one fixed dark color scheme, so screens read their colors from
 * MaterialTheme.colorScheme.
 */
package com.calvelia.p8super.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Dark-only palette; any color role not set here keeps the darkColorScheme default.
 */
private val P8SuperDark = darkColorScheme(
    primary = Color(0xFF2B62FF),
    onPrimary = Color.White,
    primaryContainer = Color(0xFF1B3FA8),
    onPrimaryContainer = Color(0xFFDCE4FF),
    background = Color(0xFF0F1115),
    onBackground = Color(0xFFE8EAED),
    surface = Color(0xFF171A21),
    onSurface = Color(0xFFE8EAED),
    surfaceVariant = Color(0xFF1E2330),
    onSurfaceVariant = Color(0xFF8B93A7),
    error = Color(0xFFF08A8A),
    onError = Color(0xFF2A0E0E),
    outline = Color(0xFF2C323F),
)

@Composable
fun P8SuperTheme(content: @Composable () -> Unit) {
    // No typography or shapes are passed, so Material defaults apply.
    MaterialTheme(
        colorScheme = P8SuperDark,
        content = content,
    )
}
