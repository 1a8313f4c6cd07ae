package app.elvarix.phonexfer

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val LightColors = lightColorScheme()
private val DarkColors = darkColorScheme()

/** The app's Material 3 theme, light or dark following the system setting. */
@Composable
fun AppTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) DarkColors else LightColors,
        content = content
    )
}

/** The green track of a switch that is on. */
@Composable
fun switchOnColor(): Color =
    if (isSystemInDarkTheme()) Color(0xFF30D158) else Color(0xFF34C759)
