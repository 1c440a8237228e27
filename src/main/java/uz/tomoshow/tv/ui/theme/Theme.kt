/*
 * Wraps Compose content in Material 3 theming, picking a dark or light color scheme from a flag
 * that defaults to the system setting and adding the shared Typography.
 */
package uz.tomoshow.tv.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Only primary, secondary and background are set here; all other color roles keep the Material 3
 * defaults.
 */
private val DarkColors = darkColorScheme(primary = Color(0xFF1EB980), secondary = Color(0xFF045D56), background = Color.Black)
private val LightColors = lightColorScheme(primary = Color(0xFF006A60), secondary = Color(0xFF4CAF50), background = Color.White)
@Composable fun AppTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) { MaterialTheme(colorScheme = if (darkTheme) DarkColors else LightColors, typography = Typography, content = content) }
