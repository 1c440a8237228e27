/*
 * Robolectric tests of the push path from StubServer through the MQTT broker to the player. They
 * cover capture, pause and playlist-version commands, a server outage, and recovery of missing ids
 * from /api/tv/me. They need a broker running at the app's mqtt_url, because StubServer connects a
 * real Paho client to it.
 */
package uz.tomoshow.tv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.StubServer
import uz.tomoshow.tv.logic.Prefs
import uz.tomoshow.tv.player.LocalPlayerActivity

@RunWith(RobolectricTestRunner::class)
class MqttTest {
    @get:Rule val server = Server()

    @Test
    fun serverCommandsReachThePlayer() {
        val device = server.pairTv()
        server.video("a.mp4")
        server.video("b.mp4")
        server.stub.setPlaylist(1, listOf("a.mp4"))
        val controller = server.launch(LocalPlayerActivity::class.java)
        val activity = controller.get()
        val player = playerView(activity)!!.player!!
        // Waiting for the first video makes sure the player is up before any command is sent.
        waitFor("the video") { player.mediaItemCount == 1 }
        // The player subscribes in the background: capture commands go out until one arrives.
        waitFor("the capture toast") {
            server.stub.capture(device.id)
            ShadowToast.getTextOfLatestToast() == "Screenshot olindi"
        }

        server.stub.setPaused(1, true)
        waitFor("the pause screen") { screenTexts(activity).contains("Vaqtincha to'xtatilgan") }
        // A pause shows on screen and clears playWhenReady. The lifecycle round trip after it
        // checks that stopping and starting again does not resume playback while paused.
        assertFalse(player.playWhenReady)
        controller.pause().stop().start().resume()
        assertFalse(player.playWhenReady)

        server.stub.setPaused(1, false)
        // Resuming needs both the PlayerView back in the content view and playback switched on.
        waitFor("the player again") { playerView(activity) != null && player.playWhenReady }

        // setPlaylist raises the tenant version and publishes a version message, which is what
        // brings the list to two items.
        server.stub.setPlaylist(1, listOf("a.mp4", "b.mp4"))
        waitFor("the changed playlist") { player.mediaItemCount == 2 }

        // With the server down, a playlist change fails to load, and the commands after it still arrive.
        server.stub.stop()
        // Port 0 binds a free port rather than server_url's, so the app's HTTP calls find nothing
        // listening. The broker stays, though, so capture still arrives over MQTT.
        server.stub = StubServer(0, server.media, server.app.getString(R.string.mqtt_url)).start()
        ShadowToast.reset()
        server.stub.setPlaylist(1, listOf("a.mp4"))
        server.stub.capture(device.id)
        waitFor("the capture toast") { ShadowToast.getTextOfLatestToast() == "Screenshot olindi" }
    }

    @Test
    fun missingIdsAreAskedFromMe() {
        val device = server.pairTv()
        // Stores -1 for both ids, which this test treats as unknown; the player is expected to
        // restore them from /me.
        Prefs(server.app).apply { saveTenantId(-1); saveTvId(-1) }
        server.launch(LocalPlayerActivity::class.java)
        waitFor("the ids from /me") { Prefs(server.app).getTenantId() == 1 }
        assertEquals(device.id, Prefs(server.app).getTvId())
    }
}
