/*
 * Builds dark and light Material color palettes and a composable wrapper that picks one by the
 * dark-theme flag and applies it, with the shared Typography, to its content.
 */
package com.pelmerio.mdm.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material.MaterialTheme
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val darkPrimary = Color(0xFF1DE9B6)
private val darkPrimaryVariant = Color(0xFFF9A825)
private val darkSecondary = Color(0xFFF2D86F)
private val darkBackground = Color(0xFF333333)
private val Black = Color.Black
private val White = Color.White

/**
 * Text and icons on dark surfaces reuse the yellow secondary color instead of a separate
 * on-surface shade.
 */
private val darkOnSurface = darkSecondary
/**
 * The 0x68 alpha byte makes this surface partly transparent white, so what lies beneath shows
 * through.
 */
private val darkSurface = Color(0x68FFFFFF)
private val darkError = Color(0xFFCF6679)

/**
 * Every slot here is set explicitly, with secondaryVariant equal to secondary.
 */
val DarkColorPalette = darkColors(
    primary = darkPrimary,
    primaryVariant = darkPrimaryVariant,
    secondary = darkSecondary,
    secondaryVariant = darkSecondary,
    background = darkBackground,
    surface = darkSurface,
    error = darkError,
    onPrimary = White,
    onSecondary = Black,
    onBackground = White,
    onSurface = darkOnSurface,
    onError = Black
)

private val lightPrimary = Color(0xFF424091)
private val lightPrimaryVariant = Color(0xFF282759)
private val lightSecondary = Color(0xFFF2D86F)
private val lightBackground = Color(0xFFEEEEEE)
private val lightSurface = White

private val lightOnSurface = Black
/**
 * Slots not passed, such as secondaryVariant, error and onError, keep the lightColors defaults;
 * background and surface content share black.
 */
val LightColorPalette = lightColors(
    primary = lightPrimary,
    primaryVariant = lightPrimaryVariant,
    secondary = lightSecondary,
    background = lightBackground,
    surface = lightSurface,
    onSurface = lightOnSurface,
    onBackground = lightOnSurface,
    onPrimary = White,
    onSecondary = Black
)

/**
 * The darkTheme default follows the system setting; an explicit argument overrides it.
 */
@Composable
fun MDMTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable() () -> Unit
) {
    MaterialTheme(
        colors = if (darkTheme) DarkColorPalette else LightColorPalette,
        typography = Typography,
        content = content
    )
}
