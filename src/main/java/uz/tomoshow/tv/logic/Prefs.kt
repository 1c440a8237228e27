/*
 * Keeps the TV id, API token, paired flag, MAC, playlist version and tenant id in a private
 * SharedPreferences file. Writes use apply(), which updates memory at once and saves to disk in
 * the background.
 */
package uz.tomoshow.tv.logic

import android.content.Context

class Prefs(context: Context) {
    private val p = context.getSharedPreferences("tomoshow_prefs", Context.MODE_PRIVATE)

    fun saveTvId(id: Int) = p.edit().putInt(KEY_TV_ID, id).apply()
    /**
     * A value of -1 means no TV id is stored, and getTenantId uses the same sentinel.
     */
    fun getTvId(): Int = p.getInt(KEY_TV_ID, -1)

    fun saveToken(token: String) = p.edit().putString(KEY_TOKEN, token).apply()
    fun getToken(): String? = p.getString(KEY_TOKEN, null)
    /**
     * An empty string counts as no token, and HeartbeatWorker then skips its report.
     */
    fun hasToken(): Boolean = !getToken().isNullOrEmpty()

    fun savePaired(v: Boolean) = p.edit().putBoolean(KEY_PAIRED, v).apply()
    fun isPaired(): Boolean = p.getBoolean(KEY_PAIRED, false)

    fun saveMac(mac: String) = p.edit().putString(KEY_MAC, mac).apply()
    fun getMac(): String? = p.getString(KEY_MAC, null)

    fun savePlaylistVersion(v: Int) = p.edit().putInt(KEY_PLAYLIST_VERSION, v).apply()
    fun getPlaylistVersion(): Int = p.getInt(KEY_PLAYLIST_VERSION, 0)

    fun saveTenantId(id: Int) = p.edit().putInt(KEY_TENANT_ID, id).apply()
    fun getTenantId(): Int = p.getInt(KEY_TENANT_ID, -1)

    /**
     * Removes every key in this file, including the token and paired flag.
     */
    fun clearAll() = p.edit().clear().apply()

    companion object {
        private const val KEY_TV_ID = "tv_id"
        private const val KEY_TOKEN = "api_token"
        private const val KEY_PAIRED = "paired"
        private const val KEY_MAC = "mac"
        private const val KEY_PLAYLIST_VERSION = "playlist_version"
        private const val KEY_TENANT_ID = "tenant_id"
    }
}
