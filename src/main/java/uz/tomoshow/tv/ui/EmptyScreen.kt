/*
 * Draws the full-screen black notice for an empty playlist: an icon, a white heading, a grey hint
 * and a green handle stacked in one centred column. It takes no parameters and holds no state, so
 * the caller decides when to show it.
 */
package uz.tomoshow.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Playlist bo'sh bo'lganda chiqadigan ekran. */
@Composable
fun EmptyPlaylistScreen() {
    Surface(modifier = Modifier.fillMaxSize(), color = Color.Black) {
        // The 48 dp padding keeps the text off the screen edges; for example, a 960 dp-wide layout
        // leaves at most 864 dp for each line.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(48.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("📭", fontSize = 96.sp)
            // The gaps shrink down the column (24, 16, 8 dp), so each line sits closer to the one
            // after it.
            Spacer(Modifier.height(24.dp))
            Text(
                "Playlist bo'sh",
                color = Color.White,
                fontSize = 36.sp,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(16.dp))
            Text(
                "Telegram bot orqali video qo'shing:",
                color = Color(0xFFAAAAAA),
                fontSize = 22.sp,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(8.dp))
            // This is the only line without TextAlign.Center, because one short line is centred by
            // the column's horizontal alignment alone.
            Text("@ExampleBot", color = Color(0xFF1EB980), fontSize = 28.sp)
        }
    }
}
