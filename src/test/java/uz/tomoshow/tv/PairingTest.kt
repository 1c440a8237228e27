/*
 * Robolectric tests of MainActivity's launch choice and of the PairingScreen flow against
 * StubServer. The cases are a new code confirmed for tenant 1, a TV the server already knows, a
 * token already stored, a code that expires, and an unreachable server. Each test watches the
 * Compose texts and the next started activity, never calling into the screen directly.
 */
package uz.tomoshow.tv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uz.tomoshow.tv.logic.Prefs
import uz.tomoshow.tv.player.LocalPlayerActivity

@RunWith(RobolectricTestRunner::class)
class PairingTest {
    // Codes expire after 2 s, before PairingScreen's first status check at 3 s.
    @get:Rule val server = Server(codeTtlMs = 2_000)

    /**
     * setup drives the activity through create, start and resume; Server closes it after the test.
     */
    private fun launch() = server.launch(MainActivity::class.java).get()

    /**
     * peek leaves the started intent in place, so waitFor can check it again and again.
     */
    private fun openedPlayer(activity: MainActivity) =
        shadowOf(activity).peekNextStartedActivity()?.component?.className == LocalPlayerActivity::class.java.name

    /**
     * A pairing code is any shown text that is exactly six digits after trimming, matching the
     * %06d codes StubServer makes.
     */
    private fun shownCode(activity: MainActivity) = screenTexts(activity).map { it.trim() }.firstOrNull { it.matches(Regex("\\d{6}")) }

    @Test
    fun confirmedCodeStoresTheIdsAndOpensThePlayer() {
        val activity = launch()
        waitFor("pairing code") { shownCode(activity) != null }
        assertTrue(screenTexts(activity).contains("Telegram botda quyidagi kodni kiriting:"))
        // confirm throws for an expired code, so it has to run within this rule's 2 s TTL.
        val device = server.stub.confirm(shownCode(activity)!!, 1)
        waitFor("player") { openedPlayer(activity) }
        val prefs = Prefs(activity)
        assertEquals(device.token, prefs.getToken())
        assertEquals(1, prefs.getTenantId())
        assertEquals(device.id, prefs.getTvId())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun knownTvGetsItsTokenAtOnce() {
        val device = server.pairTv()
        // Clearing Prefs leaves the device's token on the server. startPairing therefore answers
        // assigned with that token, and no code is shown.
        Prefs(server.app).clearAll()
        val activity = launch()
        waitFor("player") { openedPlayer(activity) }
        assertEquals(device.token, Prefs(activity).getToken())
        assertEquals(device.id, Prefs(activity).getTvId())
    }

    @Test
    fun storedTokenOpensThePlayerStraightAway() {
        Prefs(server.app).saveToken("token")
        val activity = launch()
        // No waiting is needed, because with a token onCreate starts the player before any frame.
        assertTrue(openedPlayer(activity))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun expiredCodeIsFollowedByANewOne() {
        val activity = launch()
        waitFor("pairing code") { shownCode(activity) != null }
        val first = shownCode(activity)
        // The 2 s TTL runs out before the first status check, so pairStatus answers expired and
        // the screen starts pairing again with a new code.
        waitFor("expiry message") { screenTexts(activity).contains("Kod muddati tugadi. Qaytadan boshlanmoqda…") }
        waitFor("new code") { shownCode(activity).let { it != null && it != first } }
        assertNotEquals(first, shownCode(activity))
    }

    @Test
    fun unreachableServerShowsTheError() {
        // The server is stopped before launch, so pair/start has nothing to connect to. At
        // teardown after skips stub.stop, since running is already false.
        server.after()
        val activity = launch()
        waitFor("error text") { screenTexts(activity).any { it.startsWith("Server bilan ulanib bo'lmadi") } }
    }
}
