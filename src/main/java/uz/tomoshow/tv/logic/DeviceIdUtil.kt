/*
 * Builds device identifiers for the server. It returns the Android ID, reads a hardware MAC from
 * wlan0 or eth0, and forms a name from manufacturer and model. When no usable MAC exists, it
 * hashes the Android ID into a MAC-shaped value. Every member is stateless, so calls can come in
 * any order.
 */
package uz.tomoshow.tv.logic

import android.content.Context
import android.os.Build
import android.provider.Settings

import java.net.NetworkInterface
import java.security.MessageDigest
import java.util.Collections
import java.util.Locale
import java.util.UUID

object DeviceIdUtil {

    fun androidId(context: Context): String {
        // Falls back to the literal "UNKNOWN", so the hash in macForServer always has a non-null
        // input.
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "UNKNOWN"
    }

    fun macAddressOrNull(): String? {
        return try {
            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (intf in interfaces) {
                // Interface names match case-insensitively, and the first matching interface with
                // a non-blank address wins.
                if (intf.name.equals("wlan0", true) || intf.name.equals("eth0", true)) {
                    val macBytes = intf.hardwareAddress ?: continue
                    val mac = macBytes.joinToString(":") { b -> "%02X".format(b) }
                    if (mac.isNotBlank()) return mac.uppercase(Locale.US)
                }
            }
            null
        } catch (_: Exception) {
            null
        }
    }

    fun getDeviceId(context: Context): String {
        return try {
            val id = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            // A blank or missing ID yields a new random UUID on every call.
            if (id.isNullOrBlank()) UUID.randomUUID().toString() else id
        } catch (_: Exception) {
            UUID.randomUUID().toString()
        }
    }

    fun deviceModel(): String = ("${Build.MANUFACTURER} ${Build.MODEL}").trim()

    /**
     * Haqiqiy MAC topilmasa yoki `02:00:00:00:00:00` bo‘lsa, **android_id** ning
     * SHA-256 xeshidan barqaror MAC ko‘rinishidagi identifikator yaratamiz.
     */
    fun macForServer(context: Context): String {
        val real = macAddressOrNull()?.takeIf { it != "02:00:00:00:00:00" }
        if (real != null) return real

        val aid = androidId(context)
        val md = MessageDigest.getInstance("SHA-256")
        val h = md.digest(aid.toByteArray(Charsets.UTF_8))
        // Local-administered unicast: first octet gets bit 0x02 set and bit 0x01 cleared.
        h[0] = ((h[0].toInt() and 0xFE) or 0x02).toByte()
        // Only the first six digest bytes are kept, each as two uppercase hex digits, e.g. 0x0A
        // becomes "0A".
        return h.copyOfRange(0, 6).joinToString(":") { b -> "%02X".format(b) }
    }

    /** Server tv_name max 50 */
    fun tvNameForServer(): String {
        val base = deviceModel().ifBlank { "Android TV" }
        // Longer model strings are cut to their first 50 characters.
        return base.take(50)
    }
}
