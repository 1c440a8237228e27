/*
 * Robolectric tests of LocalPlayerActivity's playlist handling against StubServer. They cover
 * download and order, a version raise with no change, lifecycle, heartbeats, playing from the
 * cache with the server down, failed downloads, empty playlists, and the paused and blocked
 * screens. nextSync moves the main looper clock 15 s ahead so that delayed main-thread work runs,
 * which the tests expect to bring the next playlist check.
 */
package uz.tomoshow.tv

import android.os.Looper
import androidx.media3.common.Player
import java.io.File
import java.time.Duration
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uz.tomoshow.tv.logic.Prefs
import uz.tomoshow.tv.player.LocalPlayerActivity

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    @get:Rule val server = Server()

    private val prefs get() = Prefs(server.app)
    /**
     * Tenant 1's current version on the stub. setPlaylist, setPaused and setPaidUntil each raise
     * it by one.
     */
    private val serverVersion get() = server.stub.tenants[1]!!.version

    private fun launch() = server.launch(LocalPlayerActivity::class.java)

    private fun nextSync() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))

    @Test
    fun playlistIsDownloadedPlayedInOrderAndPlaysFromTheCacheOnTheNextStart() {
        server.pairTv()
        val a = server.video("a.mp4")
        val b = server.video("b.mp4")
        // a gets the lower video id, so the playlist order is not the cache's name order.
        server.stub.setPlaylist(1, listOf("a.mp4", "b.mp4"))
        // This second call sets the order played: b then a. The cache names sort 1_… before 2_…,
        // so playing the folder's name order would put a first.
        server.stub.setPlaylist(1, listOf("b.mp4", "a.mp4"))
        val first = launch()
        val player = playerView(first.get())!!.player!!
        waitFor("two videos") { player.mediaItemCount == 2 }
        // Compares file bytes in the player's order rather than names, so b's random bytes must
        // come first.
        assertEquals(listOf(b, a).map { it.readBytes().toList() }, player.contents())
        // Here the server's version is 4: the tenant starts at 1, pairTv's setPaidUntil makes it
        // 2, and the two setPlaylist calls make it 3 and then 4.
        assertEquals(serverVersion, prefs.getPlaylistVersion())
        assertTrue(player.playWhenReady)

        // A new version with the same videos leaves the player's list, and its place in it, as it was.
        val playing = player.getMediaItemAt(0)
        server.stub.setPlaylist(1, listOf("b.mp4", "a.mp4"))
        nextSync()
        waitFor("the new version") { prefs.getPlaylistVersion() == serverVersion }
        // assertSame requires the very same MediaItem object, so the list must not have been
        // rebuilt.
        assertSame(playing, player.getMediaItemAt(0))

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        // Gson reads numbers in an untyped Map as Double, so usedMb's 2 for two 1 MiB files
        // arrives as 2.0.
        waitFor("a heartbeat with the cache size") { server.stub.heartbeats.lastOrNull()?.get("used_storage_mb") == 2.0 }

        first.pause().stop()
        assertFalse(player.playWhenReady)
        first.start().resume()
        assertTrue(player.playWhenReady)

        first.pause().stop().destroy()
        // The server goes down before the second launch, so both videos have to come from the
        // cache.
        server.after()
        val cached = playerView(launch().get())!!.player!!
        waitFor("cached videos") { cached.mediaItemCount == 2 }
    }

    @Test
    fun failedDownloadKeepsTheVersionUnsavedAndIsFetchedOnTheNextSync() {
        server.pairTv()
        // b.mp4 now fails its checksum, so only a.mp4 becomes playable and the stored version
        // stays 0.
        val mend = server.playlistWithABrokenVideo()
        val player = playerView(launch().get())!!.player!!
        waitFor("the whole video") { player.mediaItemCount == 1 }
        assertEquals(0, prefs.getPlaylistVersion())

        // mend restores b's bytes, so the next sync fetches it and only then stores the version.
        mend()
        nextSync()
        waitFor("the fetched video") { player.mediaItemCount == 2 }
        assertEquals(serverVersion, prefs.getPlaylistVersion())
    }

    @Test
    fun emptyPlaylistShowsTheEmptyScreenStopsThePlayerAndEmptiesTheCache() {
        server.pairTv()
        server.video("a.mp4")
        server.stub.setPlaylist(1, listOf("a.mp4"))
        val activity = launch().get()
        val player = playerView(activity)!!.player!!
        waitFor("the video") { player.mediaItemCount == 1 }

        server.stub.setPlaylist(1, emptyList())
        nextSync()
        waitFor("the empty screen") { screenTexts(activity).contains("Playlist bo'sh") }
        assertEquals(0, player.mediaItemCount)
        assertEquals(Player.STATE_IDLE, player.playbackState)
        // The empty sync deletes every cached file.
        assertEquals(0, File(activity.filesDir, "videos").list()!!.size)
    }

    @Test
    fun pausedAnswerShowsThePauseScreen() {
        server.pairTv()
        server.video("a.mp4")
        server.stub.setPlaylist(1, listOf("a.mp4"))
        // Paused before launch, so the very first playlist answer already carries status paused.
        server.stub.setPaused(1, true)
        val activity = launch().get()
        waitFor("the pause screen") { screenTexts(activity).contains("Vaqtincha to'xtatilgan") }
    }

    @Test
    fun expiredSubscriptionShowsTheBlockedScreenWithTenantAndDate() {
        // paid = false leaves paidUntil unset. Setting it to yesterday, which is before today,
        // makes the playlist call answer subscription_expired with the tenant name and that date.
        server.pairTv(paid = false)
        val until = LocalDate.now().minusDays(1)
        server.stub.setPaidUntil(1, until)
        val activity = launch().get()
        waitFor("the blocked screen") {
            // LocalDate prints as yyyy-mm-dd, the same form the stub sends as subscription_until.
            screenTexts(activity).containsAll(listOf("Obuna muddati tugagan", "Tenant 1", "Obuna tugagan sana: $until"))
        }
    }
}
