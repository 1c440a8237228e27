/*
 * Shows a pairing screen that gets a code from the server, displays it, and polls until the code
 * is confirmed, then calls onPaired. The first effect is keyed on attempt. It reads or creates the
 * device identifier and calls startPairing. It either finishes at once when a token comes back or
 * publishes pairing_code into state. A new non-empty pairingCode relaunches the second effect,
 * which polls pairStatus every three seconds. On expiry it increments attempt, which reruns the
 * first effect. Both effects write the token, tv id, tenant id and paired flag through the same
 * Prefs instance.
 */
package uz.tomoshow.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import uz.tomoshow.tv.core.Net
import uz.tomoshow.tv.data.PairStartReq
import uz.tomoshow.tv.logic.DeviceIdUtil
import uz.tomoshow.tv.logic.Prefs

@Composable
fun PairingScreen(onPaired: () -> Unit) {
    val context = LocalContext.current
    // remember keeps one Prefs instance across recompositions instead of building a new one each
    // time.
    val prefs = remember { Prefs(context) }

    var pairingCode by remember { mutableStateOf("") }
    var statusMsg by remember { mutableStateOf("Server bilan ulanish…") }
    var errorMsg by remember { mutableStateOf<String?>(null) }
    // attempt holds no data the screen shows. Changing it only restarts the first LaunchedEffect,
    // giving a fresh startPairing call.
    var attempt by remember { mutableStateOf(0) }

    // Pairing boshlash
    LaunchedEffect(attempt) {
        try {
            // MAC-adres saqlanmagan bo'lsa, yangisini olib saqlaymiz
            val macId = prefs.getMac() ?: DeviceIdUtil.macForServer(context).also {
                prefs.saveMac(it)
            }
            val tvName = DeviceIdUtil.tvNameForServer()
            val resp = Net.api.startPairing(PairStartReq(macId, tvName))

            // Agar server avvaldan juft topgan bo'lsa — to'g'ridan-to'g'ri token
            if (resp.assigned && !resp.api_token.isNullOrEmpty()) {
                prefs.saveToken(resp.api_token)
                prefs.saveTvId(resp.tv_id)
                prefs.savePaired(true)
                onPaired()
                return@LaunchedEffect
            }

            // Assigning a non-empty code changes the key of the polling effect below, which starts
            // it.
            pairingCode = resp.pairing_code
            prefs.saveTvId(resp.tv_id)
            statusMsg = "Telegram botda kodni tasdiqlang…"
        } catch (e: Exception) {
            // The spinner keeps showing and attempt is not changed, so after this failure no new
            // request is made.
            errorMsg = "Server bilan ulanib bo'lmadi: ${e.message}"
        }
    }

    // Polling: har 3 sekundda confirm bormi deb tekshiramiz
    LaunchedEffect(pairingCode) {
        // pairingCode starts as an empty string, so no polling happens before startPairing has
        // returned a code.
        if (pairingCode.isEmpty()) return@LaunchedEffect
        while (true) {
            // The delay comes before each request, so the first status check runs three seconds
            // after the code appears.
            delay(3000)
            // Any exception from pairStatus is caught and dropped, so network errors just lead to
            // another try three seconds later.
            try {
                val s = Net.api.pairStatus(pairingCode)
                if (s.status == "confirmed" && !s.api_token.isNullOrEmpty()) {
                    prefs.saveToken(s.api_token)
                    s.tenant_id?.let { prefs.saveTenantId(it) }
                    // A non-null device_id replaces the tv_id saved when pairing started.
                    s.device_id?.let { prefs.saveTvId(it) }
                    prefs.savePaired(true)
                    onPaired()
                    return@LaunchedEffect
                }
                if (s.status == "expired") {
                    errorMsg = "Kod muddati tugadi. Qaytadan boshlanmoqda…"
                    delay(2000)
                    errorMsg = null
                    // Incrementing attempt reruns the pairing effect. The old code stays on screen
                    // until a new one is assigned.
                    attempt++
                    return@LaunchedEffect
                }
            } catch (_: Exception) {}
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier.fillMaxSize().padding(48.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "📺 TomoShow TV",
                style = MaterialTheme.typography.displaySmall,
            )
            Spacer(Modifier.height(32.dp))
            Text(
                "Telegram botda quyidagi kodni kiriting:",
                style = MaterialTheme.typography.titleLarge,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(24.dp))
            // The code card appears only once pairingCode is non-empty. Until then a progress
            // indicator stands in its place.
            if (pairingCode.length > 0) {
                Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primary)) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(0.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // padStart(12) adds leading spaces up to 12 characters. A 6-character code
                        // gets 6 spaces, and codes of 12 or more are left as they are.
                        Text(
                            text = pairingCode.padStart(12),
                            modifier = Modifier.padding(horizontal = 32.dp, vertical = 24.dp),
                            style = MaterialTheme.typography.displayLarge.copy(
                                fontWeight = FontWeight.Black,
                                fontSize = 56.sp,
                                letterSpacing = 3.sp,
                            ),
                            color = MaterialTheme.colorScheme.onPrimary,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            } else {
                CircularProgressIndicator()
            }

            Spacer(Modifier.height(32.dp))
            Text(statusMsg, style = MaterialTheme.typography.bodyLarge)
            // The error text and its spacer are drawn only while errorMsg is non-null.
            errorMsg?.let {
                Spacer(Modifier.height(16.dp))
                Text(it, color = MaterialTheme.colorScheme.error)
            }
        }
    }
}
