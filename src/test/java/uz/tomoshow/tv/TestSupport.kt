/*
 * Shared test fixtures. The Server JUnit rule starts StubServer on the app's configured HTTP port
 * and MQTT broker before each test. After the test it closes every activity it launched and stops
 * the stub. Helpers pair a TV, write random media files, run the main looper against the real
 * clock, and read what Compose and the player show. Tests launch through Server so that their
 * activities get closed.
 */
package uz.tomoshow.tv

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.media3.common.Player
import androidx.work.WorkManager
import androidx.media3.ui.PlayerView
import java.io.File
import java.net.URI
import java.nio.file.Files
import java.time.Duration
import java.time.LocalDate
import kotlin.random.Random
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import stubs.StubServer
import uz.tomoshow.tv.logic.DeviceIdUtil
import uz.tomoshow.tv.logic.Prefs

/** The server stand-in, on the port and broker of the app's settings, for one test. */
class Server(
    val media: File = Files.createTempDirectory("media").toFile(),
    private val codeTtlMs: Long = 300_000,
    private val backgroundWork: Boolean = false,
) : ExternalResource() {
    /**
     * Read on each use rather than kept, as Robolectric makes a new Application for every test.
     */
    val app get() = RuntimeEnvironment.getApplication()
    /**
     * MqttTest replaces it mid-test; after stops whichever stub is current.
     */
    lateinit var stub: StubServer
    /**
     * Keeps after from stopping a stub twice when a test calls it early, as PairingTest and
     * PlayerTest do.
     */
    private var running = false

    override fun before() {
        // Animations off, as a spinner's endless frames would keep the main looper busy for ever.
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        // The app's scheduled workers would race with the job under test; WorkersTest runs them itself.
        if (!backgroundWork) WorkManager.getInstance(app).cancelAllWork()
        stub = StubServer(URI(app.getString(R.string.server_url)).port, media, app.getString(R.string.mqtt_url), codeTtlMs).start()
        running = true
    }

    public override fun after() {
        // Ends each activity, so that no player loop or pending frame outlives its test.
        controllers.forEach { it.close() }
        controllers.clear()
        // One second of looper time lets work posted by the closing activities run before the stub
        // goes away.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        if (running) stub.stop()
        running = false
    }

    private val controllers = mutableListOf<ActivityController<*>>()

    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(type, intent).setup().also { controllers += it }

    /**
     * Random bytes, 1 MiB by default, so every file gets its own checksum and sizes add up to
     * whole MB.
     */
    fun video(name: String, size: Int = 1024 * 1024) = File(media, name).apply { writeBytes(Random.nextBytes(size)) }

    /** Tenant 1 plays a.mp4 and b.mp4, but b.mp4 no longer matches its checksum: the call returned mends it. */
    fun playlistWithABrokenVideo(): () -> Unit {
        video("a.mp4")
        val b = video("b.mp4")
        stub.setPlaylist(1, listOf("a.mp4", "b.mp4"))
        val good = b.readBytes()
        // The playlist has already recorded the good checksum. Zeroes of the same length keep the
        // size check passing while SHA-256 fails, so only the checksum check trips.
        b.writeBytes(ByteArray(good.size))
        return { b.writeBytes(good) }
    }

    /** A TV paired to tenant 1 through the stand-in, its token and ids stored as PairingScreen does. */
    fun pairTv(paid: Boolean = true): StubServer.Device {
        // Uses the same MAC-like id the app sends, so the app's own pair/start finds this device
        // already assigned.
        val code = stub.startPairing(DeviceIdUtil.macForServer(app))["pairing_code"] as String
        val device = stub.confirm(code, 1)
        Prefs(app).apply { saveToken(device.token!!); saveTvId(device.id); saveTenantId(1) }
        // Thirty days ahead keeps playlist answers active. Like every setPaidUntil, it also raises
        // the tenant version by one.
        if (paid) stub.setPaidUntil(1, LocalDate.now().plusDays(30))
        return device
    }
}

/** Runs the main looper, its clock in step with the real one, until cond holds. */
fun waitFor(what: String, timeoutMs: Long = 15_000, cond: () -> Boolean) {
    // The condition is checked before each step, so one that already holds returns at once.
    val end = System.currentTimeMillis() + timeoutMs
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(20)
        // Robolectric's looper clock moves only when idled. Sleeping 20 ms and then idling 20 ms
        // keeps it near real time, so replies on network threads and delayed main-thread posts
        // both progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }
}

/** The texts that Compose shows in the activity's window. */
fun screenTexts(activity: Activity): List<String> {
    val texts = mutableListOf<String>()
    fun collect(node: SemanticsNode) {
        // Unmerged semantics keep each Text separate, so every line is its own entry in the list.
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
        node.children.forEach(::collect)
    }
    fun walk(view: View) {
        // Only Compose roots carry semantics; classic views such as PlayerView add nothing.
        if (view is RootForTest) collect(view.semanticsOwner.unmergedRootSemanticsNode)
        if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
    }
    walk(activity.window.decorView)
    return texts
}

/** The PlayerView while the activity shows it, else null. */
fun playerView(activity: Activity) = activity.findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0) as? PlayerView

/** The bytes of each file in the player's list, in its order. */
fun Player.contents() = (0 until mediaItemCount).map { File(getMediaItemAt(it).localConfiguration!!.uri.path!!).readBytes().toList() }
