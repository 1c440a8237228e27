package uz.tomoshow.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

@Composable
fun PausedScreen() {
    // Full-screen surface with no content, painted black by both the modifier and color.
    Surface(Modifier.fillMaxSize().background(Color.Black), color = Color.Black) {}
}
