/*
 * Picks the first screen at launch: with a token in Prefs it starts LocalPlayerActivity at once,
 * otherwise it shows PairingScreen, whose onPaired starts that same player. Either way this
 * activity finishes.
 */
package uz.tomoshow.tv

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import uz.tomoshow.tv.logic.Prefs
import uz.tomoshow.tv.player.LocalPlayerActivity
import uz.tomoshow.tv.ui.PairingScreen
import uz.tomoshow.tv.ui.theme.AppTheme

/** Launcher: pairs the TV when no token is stored, then hands over to the player. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // openPlayer returns Unit, so returning it here skips setContent and no pairing UI is
        // built.
        if (Prefs(this).hasToken()) return openPlayer()
        setContent { AppTheme { PairingScreen(onPaired = ::openPlayer) } }
    }

    private fun openPlayer() {
        startActivity(Intent(this, LocalPlayerActivity::class.java))
        // finish takes the launcher off the back stack; PairingTest checks isFinishing after the
        // player is started.
        finish()
    }
}
