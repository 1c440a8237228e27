// Stand-in for the app's server (the real one is not available): it keeps its state in memory and
// does the real work for the TV's calls: pairing codes that expire, /me, per-tenant versioned
// playlists of the files in its media folder (real size and SHA-256), heartbeats, and the MQTT
// commands of core/MqttBus. The /admin/ calls stand in for the Telegram bot and the admin panel.
// Tenants are unpaid until an admin call sets a paid-until date. Run: see README.
package stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.LocalDate
import java.util.UUID
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

class StubServer(
    val port: Int,
    private val mediaDir: File,
    private val mqttUrl: String = "tcp://localhost:1883",
    private val codeTtlMs: Long = 300_000,
) {
    class Device(val id: Int, val mac: String) {
        var tenantId = 0
        var token: String? = null
    }

    class Code(val device: Device, val expiresAt: Long)
    class Video(val id: Int, val name: String, val size: Long, val sha256: String)

    class Tenant(val id: Int) {
        var videos = listOf<Video>()
        var version = 1
        var paused = false
        var paidUntil: LocalDate? = null
    }

    private val gson = Gson()
    private val http = HttpServer.create(InetSocketAddress(port), 0)
    private val mqtt = MqttClient(mqttUrl, MqttClient.generateClientId(), MemoryPersistence())
    private val devices = mutableListOf<Device>()
    private val codes = mutableMapOf<String, Code>()
    val tenants = mutableMapOf<Int, Tenant>()
    val heartbeats = mutableListOf<Map<String, Any?>>()
    private val videoIds = mutableMapOf<String, Int>()

    fun start() = apply {
        mqtt.connect()
        http.createContext("/") { ex -> handle(ex) }
        http.start()
    }

    fun stop() {
        http.stop(0)
        mqtt.disconnect()
        mqtt.close()
    }

    private fun tenant(id: Int) = tenants.getOrPut(id) { Tenant(id) }

    @Synchronized
    fun startPairing(mac: String): Map<String, Any?> {
        val d = devices.find { it.mac == mac } ?: Device(devices.size + 1, mac).also { devices += it }
        if (d.token != null) return mapOf("assigned" to true, "api_token" to d.token, "tv_id" to d.id)
        val code = generateSequence { "%06d".format((0..999_999).random()) }.first { it !in codes }
        codes[code] = Code(d, System.currentTimeMillis() + codeTtlMs)
        return mapOf("assigned" to false, "tv_id" to d.id, "pairing_code" to code)
    }

    @Synchronized
    fun pairStatus(code: String): Map<String, Any?> {
        val c = codes[code]
        val d = c?.device
        return when {
            d?.token != null -> mapOf("status" to "confirmed", "tenant_id" to d.tenantId, "device_id" to d.id, "api_token" to d.token)
            c == null || System.currentTimeMillis() > c.expiresAt -> mapOf("status" to "expired")
            else -> mapOf("status" to "pending")
        }
    }

    /** What the Telegram bot does when a tenant's admin types the code. */
    @Synchronized
    fun confirm(code: String, tenantId: Int): Device {
        val c = codes[code]
        require(c != null && System.currentTimeMillis() <= c.expiresAt) { "unknown or expired code" }
        return c.device.apply { this.tenantId = tenantId; token = UUID.randomUUID().toString() }
    }

    @Synchronized
    fun setPlaylist(tenantId: Int, names: List<String>) {
        tenant(tenantId).videos = names.map { name ->
            val bytes = File(mediaDir, name).readBytes()
            val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
            Video(videoIds.getOrPut(name) { videoIds.size + 1 }, name, bytes.size.toLong(), sha)
        }
        changed(tenantId, mapOf("type" to "version"))
    }

    @Synchronized
    fun setPaused(tenantId: Int, paused: Boolean) {
        tenant(tenantId).paused = paused
        changed(tenantId, mapOf("type" to "pause", "paused" to paused))
    }

    @Synchronized
    fun setPaidUntil(tenantId: Int, until: LocalDate) {
        tenant(tenantId).paidUntil = until
        changed(tenantId, mapOf("type" to "version"))
    }

    fun capture(deviceId: Int) = publish("tomoshow/tv/$deviceId", mapOf("type" to "capture"))

    private fun changed(tenantId: Int, message: Map<String, Any>) {
        tenant(tenantId).version++
        publish("tomoshow/tenant/$tenantId", message)
    }

    private fun publish(topic: String, message: Map<String, Any>) = mqtt.publish(topic, gson.toJson(message).toByteArray(), 1, false)

    @Synchronized
    private fun playlist(d: Device, version: Int?, host: String): Map<String, Any?>? {
        val t = tenant(d.tenantId)
        val until = t.paidUntil
        if (until == null || until < LocalDate.now()) {
            return mapOf("status" to "subscription_expired", "tenant_name" to "Tenant ${t.id}", "subscription_until" to until?.toString())
        }
        if (version == t.version) return null
        val items = t.videos.mapIndexed { i, v ->
            val video = mapOf(
                "id" to v.id, "title" to v.name, "file_url" to "http://$host/media/${v.name}", "size_bytes" to v.size,
                "duration_seconds" to 0, "checksum" to v.sha256, "mime_type" to "video/mp4",
            )
            mapOf("order" to i + 1, "video" to video)
        }
        return mapOf("status" to if (t.paused) "paused" else "active", "id" to t.id, "name" to "Tenant ${t.id}", "version" to t.version, "items" to items)
    }

    private fun handle(ex: HttpExchange) {
        val q = ex.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val path = ex.requestURI.path
        try {
            if (path.startsWith("/media/")) {
                val f = File(mediaDir, path.removePrefix("/media/"))
                if (!f.isFile) return send(ex, 404, null)
                ex.sendResponseHeaders(200, f.length())
                f.inputStream().use { it.copyTo(ex.responseBody) }
                return ex.close()
            }
            val tenantId = q["tenant"]?.toInt() ?: 0
            when (path) {
                "/api/tv/pair/start" -> return send(ex, 200, startPairing(gson.fromJson(ex.requestBody.reader(), Map::class.java)["mac"] as String))
                "/api/tv/pair/status" -> return send(ex, 200, pairStatus(q["code"].orEmpty()))
                "/admin/confirm" -> return send(ex, 200, confirm(q["code"].orEmpty(), tenantId).id)
                "/admin/playlist" -> return send(ex, 200, setPlaylist(tenantId, q["files"].orEmpty().split(",").filter { it.isNotEmpty() }))
                "/admin/pause" -> return send(ex, 200, setPaused(tenantId, q["paused"] == "1"))
                "/admin/paid" -> return send(ex, 200, setPaidUntil(tenantId, LocalDate.parse(q["until"])))
                "/admin/capture" -> return send(ex, 200, capture(q["device"]!!.toInt()))
                "/admin/heartbeats" -> return send(ex, 200, synchronized(this) { heartbeats.toList() })
            }
            val auth = ex.requestHeaders.getFirst("Authorization")
            val d = synchronized(this) { devices.find { it.token != null && "Token ${it.token}" == auth } }
                ?: return send(ex, 401, mapOf("detail" to "invalid token"))
            when (path) {
                "/api/tv/me" -> send(ex, 200, mapOf("device_id" to d.id, "tenant_id" to d.tenantId))
                "/api/tv/playlist" -> playlist(d, q["version"]?.toInt(), ex.requestHeaders.getFirst("Host"))
                    .let { send(ex, if (it == null) 304 else 200, it) }
                "/api/tv/heartbeat" -> {
                    @Suppress("UNCHECKED_CAST")
                    val body = gson.fromJson(ex.requestBody.reader(), Map::class.java) as Map<String, Any?>
                    synchronized(this) { heartbeats += body + ("device_id" to d.id) }
                    send(ex, 200, emptyMap<String, Any>())
                }
                else -> send(ex, 404, null)
            }
        } catch (e: Exception) {
            send(ex, 400, mapOf("detail" to e.toString()))
        }
    }

    private fun send(ex: HttpExchange, code: Int, body: Any?) {
        val bytes = body?.let { gson.toJson(it).toByteArray() }
        ex.responseHeaders["Content-Type"] = "application/json"
        ex.sendResponseHeaders(code, bytes?.size?.toLong() ?: -1)
        bytes?.let { ex.responseBody.write(it) }
        ex.close()
    }
}

/** Arguments: port (8000), media folder (media), MQTT broker URL (tcp://localhost:1883). */
fun main(args: Array<String>) {
    val server = StubServer(args.getOrElse(0) { "8000" }.toInt(), File(args.getOrElse(1) { "media" }), args.getOrElse(2) { "tcp://localhost:1883" })
    server.start()
    println("stub server on port ${server.port}")
}
