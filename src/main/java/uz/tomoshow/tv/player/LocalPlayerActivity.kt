/*
 * An Android activity plays cached videos full screen in an endless ExoPlayer loop and keeps that
 * playlist in step with a server. onCreate builds the player and its view, then starts four
 * coroutines on the lifecycle scope: one plays whatever files are already cached, one polls the
 * playlist every 15 seconds, one sends a heartbeat every 30 seconds, and one listens for MQTT
 * events once device and tenant ids are known. Polling and the MQTT VersionChanged event both go
 * through refreshPlaylist. refreshPlaylist syncs the files, saves the version only when every
 * download succeeds, and switches between the player view and the blocked, paused or empty Compose
 * screens. The serverPaused flag is shared by these paths and by onStart, which will not resume
 * playback while it is set.
 */
package uz.tomoshow.tv.player

import android.os.Bundle
import android.os.StatFs
import android.util.Log
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uz.tomoshow.tv.core.MqttBus
import uz.tomoshow.tv.core.MqttEvent
import uz.tomoshow.tv.core.Net
import uz.tomoshow.tv.data.PlaylistItemDto
import uz.tomoshow.tv.data.PlaylistStore
import uz.tomoshow.tv.logic.Prefs
import uz.tomoshow.tv.ui.BlockedScreenContent
import uz.tomoshow.tv.ui.EmptyPlaylistScreen
import uz.tomoshow.tv.ui.PausedScreen

class LocalPlayerActivity : ComponentActivity() {
    private lateinit var prefs: Prefs
    internal lateinit var store: PlaylistStore
    private lateinit var playerView: PlayerView
    private var player: ExoPlayer? = null

    /**
     * Changed only through applyServerPause, which returns early when the value is unchanged, so
     * each pause or resume is applied once.
     */
    @Volatile private var serverPaused = false
    private var currentItems: List<PlaylistItemDto> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        prefs = Prefs(this)
        store = PlaylistStore(this, Net.client)

        playerView = PlayerView(this).apply {
            useController = false
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        setContentView(playerView)

        val exo = ExoPlayer.Builder(this).build()
        playerView.player = exo
        exo.repeatMode = Player.REPEAT_MODE_ALL
        // On a playback error the player skips to the next item and prepares again, so one bad
        // file does not halt the loop. With REPEAT_MODE_ALL, an error on the last item wraps to
        // the first.
        exo.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                Log.e(TAG, "player error", error)
                exo.seekToNextMediaItem()
                exo.prepare()
            }
        })
        player = exo

        // Cached files start playing at once, without waiting for the network; the sync loop may
        // later replace them through loadIntoPlayer.
        lifecycleScope.launch { startFromLocalCache() }
        lifecycleScope.launch { syncLoop() }
        lifecycleScope.launch { heartbeatLoop() }
        lifecycleScope.launch { startMqttIfPossible() }
    }

    private suspend fun startMqttIfPossible() {
        var tvId = prefs.getTvId()
        var tenantId = prefs.getTenantId()

        // Ids of zero or below count as unknown, and only then is the device endpoint asked. If
        // that request fails, the method returns below and MQTT stays off for the life of this
        // activity.
        if (tenantId <= 0 || tvId <= 0) {
            try {
                val me = withContext(Dispatchers.IO) { Net.api.deviceMe() }
                me.tenant_id?.let { prefs.saveTenantId(it) }
                if (me.device_id > 0) prefs.saveTvId(me.device_id)
                tvId = me.device_id
                // A missing tenant_id becomes -1, which fails the check that follows.
                tenantId = me.tenant_id ?: -1
                Log.i(TAG, "tenant_id olindi: $tenantId")
            } catch (e: Exception) {
                Log.w(TAG, "/me olish xato: ${e.message}")
            }
        }
        if (tvId <= 0 || tenantId <= 0) {
            Log.w(TAG, "MQTT yoqilmadi (deviceId=$tvId tenantId=$tenantId)")
            return
        }
        MqttBus.start(tvId, tenantId)
        // Events are handled one at a time in this coroutine. A VersionChanged refresh runs here
        // as well as in syncLoop, so two refreshes can interleave at their suspension points.
        MqttBus.events.collect { event ->
            when (event) {
                is MqttEvent.SetPause ->
                    applyServerPause(event.paused)
                is MqttEvent.CommandCaptureNow ->
                    runOnUiThread {
                        Toast.makeText(this, "Screenshot olindi", Toast.LENGTH_SHORT).show()
                    }
                is MqttEvent.VersionChanged -> {
                    try {
                        refreshPlaylist()
                    } catch (e: Exception) {
                        Log.e(TAG, "sync error", e)
                    }
                }
            }
        }
    }

    private suspend fun startFromLocalCache() {
        val files = withContext(Dispatchers.IO) { store.localFiles() }
        // An empty cache leaves the player untouched; playback then begins when refreshPlaylist
        // loads synced items.
        if (files.isEmpty()) {
            Log.i(TAG, "no cached files yet")
            return
        }
        val items = files.map { MediaItem.fromUri(it.toURI().toString()) }
        // player is null after onDestroy, so a late call does nothing.
        val exo = player ?: return
        exo.setMediaItems(items)
        exo.repeatMode = Player.REPEAT_MODE_ALL
        exo.prepare()
        exo.playWhenReady = true
        Log.i(TAG, "started from local cache: ${files.size} files")
    }

    /**
     * Each failure is logged and the loop continues; delay is cancellable, so the loop ends with
     * the lifecycle scope.
     */
    private suspend fun syncLoop() {
        while (true) {
            try {
                refreshPlaylist()
            } catch (e: Exception) {
                Log.e(TAG, "sync error", e)
            }
            delay(15_000)
        }
    }

    private suspend fun heartbeatLoop() {
        while (true) {
            try {
                val cacheMb = withContext(Dispatchers.IO) { store.usedMb() }
                val freeMb = try {
                    // The byte count is divided by 1,048,576, so 32 GiB is sent as 32768. If
                    // StatFs throws, null is sent and the heartbeat still goes out.
                    StatFs(filesDir.absolutePath).totalBytes / (1024 * 1024)
                } catch (_: Exception) { null }
                withContext(Dispatchers.IO) { Net.api.heartbeat(cacheMb, freeMb) }
            } catch (e: Exception) {
                Log.w(TAG, "heartbeat failed: ${e.message}")
            }
            delay(30_000)
        }
    }

    private suspend fun refreshPlaylist() {
        val cachedVersion = prefs.getPlaylistVersion()
        val cachedFiles = store.localFiles().size
        // With an empty cache the full playlist is requested instead of a version diff.
        val forceFullSync = cachedFiles == 0
        // Examples: version 7 with 3 cached files sends 7; version 7 with no cached files sends
        // null; version 0 sends null.
        val effectiveVersion = if (forceFullSync) null else cachedVersion.takeIf { it > 0 }

        val resp = withContext(Dispatchers.IO) { Net.api.playlist(effectiveVersion) }
        // A not-modified answer also lifts any server pause, so a paused device resumes once the
        // server stops reporting new content.
        if (resp.code() == 304) {
            Log.d(TAG, "playlist not modified (v$cachedVersion, cache=$cachedFiles fayl)")
            if (serverPaused) applyServerPause(false)
            return
        }
        // A response without a body ends the refresh without any change.
        val body = resp.body() ?: return

        // An expired subscription shows the blocked screen before any sync, so files are not
        // downloaded and the version is not saved.
        if (body.status == "subscription_expired") {
            Log.w(TAG, "subscription expired (${body.subscription_until})")
            showBlockedScreen(
                tenantName = body.tenant_name,
                subscriptionUntil = body.subscription_until,
            )
            return
        }
        val items = body.items
        Log.i(TAG, "playlist updated v=${body.version} items=${items.size}")

        currentItems = items

        val report = withContext(Dispatchers.IO) {
            store.sync(items)
        }
        // Keeping the old version after a partial sync makes the next poll request the same
        // playlist again, so failed downloads are retried.
        if (report.allOk) {
            prefs.savePlaylistVersion(body.version)
        } else {
            Log.w(TAG, "sync partial (${report.failed} failed), version saqlanmaydi")
        }

        // The pause check comes after the sync, so files still download while the device is
        // paused.
        if (body.status == "paused") {
            applyServerPause(true)
            return
        } else if (serverPaused) {
            applyServerPause(false)
        }

        // Compose screens replace the content view and detach playerView, so it is reattached here
        // whenever a normal playlist arrives.
        runOnUiThread { showPlayerView() }
        if (items.isEmpty()) {
            runOnUiThread {
                player?.stop()
                player?.clearMediaItems()
                showEmptyPlaylistScreen()
            }
            return
        }
        loadIntoPlayer(items)
    }

    private fun showEmptyPlaylistScreen() {
        setContent { EmptyPlaylistScreen() }
    }

    private fun applyServerPause(paused: Boolean) {
        if (serverPaused == paused) return
        serverPaused = paused
        Log.i(TAG, if (paused) "server pauza — ijro to'xtatildi" else "pauza olib tashlandi — ijro davom etadi")
        runOnUiThread {
            if (paused) {
                player?.pause()
                setContent { PausedScreen() }
            } else {
                showPlayerView()
                player?.let {
                    // With no loaded items, playback falls back to the local cache instead of
                    // staying idle.
                    if (it.mediaItemCount > 0) it.playWhenReady = true
                    else lifecycleScope.launch { startFromLocalCache() }
                }
            }
        }
    }

    private fun showBlockedScreen(tenantName: String?, subscriptionUntil: String?) {
        runOnUiThread {
            player?.stop()
            setContent {
                BlockedScreenContent(
                    tenantName = tenantName,
                    subscriptionUntil = subscriptionUntil,
                )
            }
        }
    }

    private fun showPlayerView() {
        // setContentView runs only when a Compose screen has detached the view, which avoids
        // resetting a layout that is already shown.
        if (playerView.parent == null) {
            setContentView(playerView)
        }
    }

    private fun loadIntoPlayer(items: List<PlaylistItemDto>) {
        val mediaItems = items.mapNotNull { item ->
            val f = store.localFileOrNull(item) ?: return@mapNotNull null
            MediaItem.fromUri(f.toURI().toString())
        }
        val exo = player ?: return
        if (mediaItems.isEmpty()) {
            Log.w(TAG, "no playable items")
            return
        }
        // setMediaItems restarts from the first item, so it is called only when the list changed.
        // playWhenReady is forced only when playback was not already running.
        val wasPlaying = exo.isPlaying
        // MediaItem equality compares the loaded list with the new one. If the same three URIs
        // come back, the player keeps its position; any difference reloads from the first item.
        if ((0 until exo.mediaItemCount).map { exo.getMediaItemAt(it) } != mediaItems) exo.setMediaItems(mediaItems)
        exo.repeatMode = Player.REPEAT_MODE_ALL
        exo.prepare()
        if (!wasPlaying) exo.playWhenReady = true
        Log.i(TAG, "loaded ${mediaItems.size} videos into player")
    }

    override fun onStop() {
        super.onStop()
        // Playback pauses when the activity is hidden; onStart resumes it.
        player?.pause()
    }

    override fun onStart() {
        super.onStart()
        // A server pause outranks the lifecycle, so coming back to the foreground does not restart
        // playback.
        if (serverPaused) return
        player?.let {
            if (it.mediaItemCount > 0) {
                it.playWhenReady = true
            } else {
                lifecycleScope.launch { startFromLocalCache() }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        player?.release()
        // Clearing the field makes the player null checks in the other methods skip a released
        // player.
        player = null
    }

    companion object {
        private const val TAG = "LocalPlayer"
    }
}
