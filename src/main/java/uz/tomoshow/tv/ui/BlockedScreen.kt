/*
 * Draws a static, full-screen notice on black with everything centred. It shows a lock glyph, a
 * fixed heading, the tenant name and the subscription end date. It holds no state and takes no
 * input. PlayerTest expects these three texts once the tenant's paid-until date has passed.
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

/** Obuna muddati tugaganda chiqadigan ekran. */
@Composable
fun BlockedScreenContent(tenantName: String?, subscriptionUntil: String?) {
    Surface(modifier = Modifier.fillMaxSize(), color = Color.Black) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(48.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("🔒", fontSize = 96.sp)
            Spacer(Modifier.height(24.dp))
            Text(
                "Obuna muddati tugagan",
                color = Color.White,
                fontSize = 36.sp,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(16.dp))
            // A null tenant name gives an empty Text. It still takes a line, so the spacing stays
            // the same.
            Text(
                tenantName ?: "",
                color = Color(0xFFAAAAAA),
                fontSize = 22.sp,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(8.dp))
            // A null date shows a dash. The date string is shown exactly as the server sent it,
            // with no parsing, e.g. 2024-05-01 from a LocalDate.
            Text(
                "Obuna tugagan sana: ${subscriptionUntil ?: "—"}",
                color = Color(0xFFFF6B6B),
                fontSize = 28.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}
