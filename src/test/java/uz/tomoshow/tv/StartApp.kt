/*
 * Drives the app by hand rather than asserting anything. It launches MainActivity, launches each
 * activity the current one starts, and polls about every 100 ms. It prints a line only when the
 * player summary, the screen texts or the latest toast change. Each pass sleeps 100 ms and then
 * advances the main looper by the same 100 ms, so the app's delays run at roughly real speed.
 */
package uz.tomoshow.tv

import android.app.Activity
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/**
 * The start command's host (README), kept out of the normal test run: runs the launcher under
 * Robolectric on the real clock beside the server stand-in, printing the app's log lines and what
 * the screen shows whenever it changes. -Dseconds bounds the run, -Dmedia names the video folder.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    /**
     * backgroundWork keeps the scheduled sync and heartbeat jobs. The media folder defaults to
     * media under the working directory.
     */
    @get:Rule val server = Server(File(System.getProperty("media", "media")).absoluteFile, backgroundWork = true)

    @Test
    fun run() {
        ShadowLog.stream = System.out
        println("server stand-in on port ${server.stub.port}, videos from ${server.media}")
        var activity: Activity = server.launch(MainActivity::class.java).get()
        // The default run is 3600 s; -Dseconds=60 stops it after a minute.
        val end = System.currentTimeMillis() + System.getProperty("seconds", "3600").toLong() * 1000
        var shown = ""
        while (System.currentTimeMillis() < end) {
            // nextStartedActivity consumes the intent, so each start is launched once, with that
            // intent. The previous activity stays open until Server.after closes it.
            shadowOf(activity).nextStartedActivity?.let {
                @Suppress("UNCHECKED_CAST")
                activity = server.launch(Class.forName(it.component!!.className) as Class<Activity>, it).get()
            }
            val player = playerView(activity)?.player
            // While a PlayerView is shown its summary is used; otherwise the Compose texts are
            // joined with " | ".
            val screen = if (player != null) "player: ${player.mediaItemCount} videos, playWhenReady=${player.playWhenReady}"
                else screenTexts(activity).joinToString(" | ")
            val toast = ShadowToast.getTextOfLatestToast()?.let { " (toast: $it)" } ?: ""
            if (screen + toast != shown) {
                shown = screen + toast
                println("SCREEN: $shown")
            }
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }
}
