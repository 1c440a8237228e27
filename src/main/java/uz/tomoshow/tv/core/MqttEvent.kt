/*
 * Closed set of server commands, so a when over MqttEvent needs no else branch.
 */
package uz.tomoshow.tv.core

/** Commands from the server, see MqttBus for their topics and payloads. */
sealed class MqttEvent {
    data class SetPause(val paused: Boolean) : MqttEvent()
    data object CommandCaptureNow : MqttEvent()
    data object VersionChanged : MqttEvent()
}
