/*
 * Draws the full-screen black notice for a paused state: a large pause glyph, a white heading and
 * a grey hint centred in one column. Its padding, spacers and hint style match the empty-playlist
 * screen, but the glyph and heading are larger and there is no handle line. The two screens share
 * no code, so a style change in one does not reach the other.
 */
package uz.tomoshow.tv.ui

import androidx.compose.foundation.background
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

/** To'xtatilgan holatdagi ekran. */
@Composable
fun PausedScreen() {
    // Full-screen surface painted black by both the modifier and color, so nothing the caller
    // draws behind shows through.
    Surface(Modifier.fillMaxSize().background(Color.Black), color = Color.Black) {
        // The column fills the surface and centres its children both ways, and its 48 dp padding
        // keeps wrapped text off the edges.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(48.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // At 128 sp, this glyph is the largest element here, bigger than the 96 sp icon on the
            // empty-playlist screen.
            Text("⏸", fontSize = 128.sp)
            Spacer(Modifier.height(24.dp))
            Text(
                "Vaqtincha to'xtatilgan",
                color = Color.White,
                fontSize = 40.sp,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(16.dp))
            // This hint is long and may wrap, so TextAlign.Center is needed to centre each wrapped
            // line, not just the text block.
            Text(
                "Telegram bot orqali davom ettirishingiz mumkin",
                color = Color(0xFFAAAAAA),
                fontSize = 22.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}
