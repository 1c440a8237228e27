/*
 * Keeps one MQTT connection per process and turns the server's JSON commands into MqttEvent values
 * on a shared flow. start builds the client once, subscribes in connectComplete and parses each
 * payload in messageArrived, while collectors read events. Net.init must have run first, since the
 * broker URL is read through Net.app.
 */
package uz.tomoshow.tv.core

import android.util.Log
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONObject
import uz.tomoshow.tv.R

/**
 * Listens on tomoshow/tv/{tvId} and tomoshow/tenant/{tenantId}. Payloads: {"type":"pause",
 * "paused":true|false}, {"type":"capture"} and {"type":"version"}.
 */
object MqttBus {
    private const val TAG = "MqttBus"
    /**
     * The extra buffer lets tryEmit succeed from the Paho callback thread without suspending. With
     * no collector the event is simply dropped, since there is no replay. Once 16 events wait on a
     * slow collector, tryEmit returns false and the event is lost.
     */
    private val _events = MutableSharedFlow<MqttEvent>(extraBufferCapacity = 16)
    val events: SharedFlow<MqttEvent> = _events
    private var client: MqttAsyncClient? = null

    @Synchronized
    fun start(tvId: Int, tenantId: Int) {
        // Later calls are ignored once a client exists, even with other ids, so the first topics
        // stay. @Synchronized stops two threads from building two clients.
        if (client != null) return
        val topics = arrayOf("tomoshow/tv/$tvId", "tomoshow/tenant/$tenantId")
        val c = MqttAsyncClient(Net.app.getString(R.string.mqtt_url), MqttAsyncClient.generateClientId(), MemoryPersistence())
        c.setCallback(object : MqttCallbackExtended {
            // Runs after every (re)connect, because a clean session forgets its subscriptions.
            override fun connectComplete(reconnect: Boolean, serverURI: String) {
                // QoS 1 on both topics means at-least-once delivery, so a command can arrive
                // twice.
                c.subscribe(topics, intArrayOf(1, 1))
            }

            override fun connectionLost(cause: Throwable?) {
                Log.w(TAG, "connection lost: ${cause?.message}")
            }

            override fun messageArrived(topic: String, message: MqttMessage) {
                val json = JSONObject(String(message.payload))
                // optString gives an empty string when type is absent, and optBoolean gives false
                // when paused is absent, so {"type":"pause"} alone means resume.
                val event = when (json.optString("type")) {
                    "pause" -> MqttEvent.SetPause(json.optBoolean("paused"))
                    "capture" -> MqttEvent.CommandCaptureNow
                    "version" -> MqttEvent.VersionChanged
                    else -> null
                }
                if (event != null) _events.tryEmit(event) else Log.w(TAG, "unknown message on $topic: $json")
            }

            override fun deliveryComplete(token: IMqttDeliveryToken?) {}
        })
        // connect is asynchronous, so client is set before the connection is up. Automatic
        // reconnect brings it back after a drop.
        c.connect(MqttConnectOptions().apply { isAutomaticReconnect = true })
        client = c
    }
}
