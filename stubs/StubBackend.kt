// Stand-in for the signage backend, which can't be had here: a small working replacement on the
// JDK's HTTP server, loopback only. It speaks the player's protocol (README, "Stub backend").
package uk.co.belvobex.signage.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Stand-in for the signage backend. Pairing codes, tokens and screens live in memory; the bundle
 * is built from [content], a folder holding `bundle.json` and the media files that it names.
 * The operator's side (the dashboard) is the methods [pair], [revoke], [deleteScreen] and
 * [moduleEnabled].
 */
class StubBackend(val content: File, port: Int = 8765) {
    private class Code(val code: String, val secret: String, val expiresAt: Long, var token: String? = null)
    private class Screen(val id: String, var revoked: Boolean = false, var deleted: Boolean = false)

    private val random = SecureRandom()
    private val key = ByteArray(32).also { random.nextBytes(it) }
    private val codes = mutableMapOf<String, Code>()
    private val screens = linkedMapOf<String, Screen>()
    private var paired = 0
    private val requestTimes = mutableListOf<Long>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** Requests received, by action, and the reports with the id of the screen that sent each. */
    val calls = CopyOnWriteArrayList<String>()
    val heartbeats = CopyOnWriteArrayList<JsonObject>()
    val syncReports = CopyOnWriteArrayList<JsonObject>()
    val errorReports = CopyOnWriteArrayList<JsonObject>()

    var codeTtlSeconds = 600L
    var pollIntervalSeconds = 5
    var urlTtlSeconds = 3600L
    /** request_code answers 429 past this many requests a minute. */
    var codesPerMinute = 10
    /** The add-on switch: off answers 403 module_disabled to every device call. */
    @Volatile var moduleEnabled = true

    val port: Int get() = server.address.port
    val url: String get() = "http://127.0.0.1:$port/"

    init {
        server.createContext("/") { ex ->
            try {
                handle(ex)
            } catch (e: Exception) {
                reply(ex, 500, error("server_error"))
            } finally {
                ex.close()
            }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    // ── operator ────────────────────────────────────────────────────────

    /** Pairs a shown code to a new screen and returns its id; null when the code is unknown or expired. */
    @Synchronized
    fun pair(code: String): String? {
        val c = codes[code]?.takeIf { it.expiresAt > System.currentTimeMillis() } ?: return null
        val token = hex(16)
        val screen = Screen("screen-${++paired}")
        screens[token] = screen
        c.token = token
        return screen.id
    }

    /** Revokes the screen paired last (401 device_revoked). */
    @Synchronized
    fun revoke() { screens.values.lastOrNull()?.revoked = true }

    /** Deletes the screen paired last (404 screen_not_found). */
    @Synchronized
    fun deleteScreen() { screens.values.lastOrNull()?.deleted = true }

    // ── device protocol ─────────────────────────────────────────────────

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.trim('/')
        if (ex.requestMethod == "GET" && path.startsWith("media/")) return media(ex, path)
        val body = runCatching { Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject }
            .getOrElse { return reply(ex, 400, error("bad_request")) }
        calls += path
        val (status, out) = synchronized(this) { route(path, body, ex.requestHeaders.getFirst("Authorization")) }
        reply(ex, status, out)
    }

    private fun route(action: String, body: JsonObject, auth: String?): Pair<Int, JsonObject> {
        when (action) {
            "request_code" -> return requestCode()
            "poll" -> return poll(body)
        }
        val screen = screens[auth?.removePrefix("Bearer ")] ?: return 401 to error("invalid_token")
        when {
            screen.deleted -> return 404 to error("screen_not_found")
            screen.revoked -> return 401 to error("device_revoked")
            !moduleEnabled -> return 403 to error("module_disabled")
        }
        return when (action) {
            "manifest" -> 200 to manifest(screen, body["bundle_version"]?.jsonPrimitive?.content)
            "media_urls" -> 200 to buildJsonObject {
                put("media_urls", signAll(body["storage_paths"]?.jsonArray.orEmpty().map { it.jsonPrimitive.content }))
            }
            "heartbeat" -> ok(heartbeats, screen, body)
            "sync_report" -> ok(syncReports, screen, body)
            "error_report" -> ok(errorReports, screen, body)
            "unpair" -> {
                screens.remove(auth?.removePrefix("Bearer "))
                200 to ok
            }
            else -> 404 to error("unknown_action")
        }
    }

    private fun requestCode(): Pair<Int, JsonObject> {
        val now = System.currentTimeMillis()
        requestTimes.removeAll { now - it > 60_000 }
        if (requestTimes.size >= codesPerMinute) return 429 to error("rate_limited")
        requestTimes += now
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val code = Code((1..6).map { alphabet[random.nextInt(alphabet.length)] }.joinToString(""),
            hex(16), now + codeTtlSeconds * 1000)
        codes[code.code] = code
        return 200 to buildJsonObject {
            put("pairing_code", code.code)
            put("poll_secret", code.secret)
            put("expires_at", Instant.ofEpochMilli(code.expiresAt).toString())
            put("poll_interval_seconds", pollIntervalSeconds)
        }
    }

    private fun poll(body: JsonObject): Pair<Int, JsonObject> {
        val secret = body["poll_secret"]?.jsonPrimitive?.content
        val c = codes.values.firstOrNull { it.secret == secret } ?: return 404 to error("unknown_code")
        val token = c.token
        return when {
            token != null -> {
                codes.remove(c.code)
                200 to buildJsonObject {
                    put("status", "paired")
                    put("device_token", token)
                    put("screen_id", screens.getValue(token).id)
                }
            }
            c.expiresAt <= System.currentTimeMillis() -> 410 to error("code_expired")
            else -> 200 to buildJsonObject { put("status", "pending") }
        }
    }

    /** The bundle built from the content folder; its version is a hash of everything in it. */
    private fun manifest(screen: Screen, deviceVersion: String?): JsonObject {
        val spec = Json.parseToJsonElement(File(content, "bundle.json").readText()).jsonObject
        val files = mutableMapOf<String, Pair<Long, String>>()
        val playlists = spec["playlists"]!!.jsonArray.map { p ->
            val items = p.jsonObject["items"]!!.jsonArray.mapIndexed { i, it ->
                val item = it.jsonObject
                val name = item["file"]!!.jsonPrimitive.content
                val f = File(content, name)
                val size = f.length()
                val sha = sha256(f.readBytes())
                files["media/$name"] = size to sha
                val video = name.substringAfterLast('.').lowercase() in setOf("mp4", "m4v")
                buildJsonObject {
                    put("position", i)
                    put("media_id", name)
                    put("type", if (video) "video" else "image")
                    put("mime_type", if (video) "video/mp4" else "image/${name.substringAfterLast('.').lowercase()}")
                    put("file_name", name)
                    put("storage_path", "media/$name")
                    put("size_bytes", size)
                    put("sha256", sha)
                    item["duration_ms"]?.let { d -> put("duration_ms", d) }
                    item["play_full_video"]?.let { v -> put("play_full_video", v) }
                }
            }
            JsonObject(p.jsonObject - "items" + ("schema" to JsonPrimitive(1)) + ("items" to JsonArray(items)))
        }
        val version = sha256((spec.toString() + files).toByteArray()).take(16)
        if (version == deviceVersion) {
            return buildJsonObject { put("changed", false); put("bundle_version", version) }
        }
        val config = spec["config"]?.jsonObject.orEmpty() + ("screen_id" to JsonPrimitive(screen.id))
        return buildJsonObject {
            put("changed", true)
            put("bundle_version", version)
            put("config", JsonObject(config))
            spec["default_playlist_id"]?.let { put("default_playlist_id", it) }
            put("schedules", spec["schedules"] ?: JsonArray(emptyList()))
            put("playlists", JsonArray(playlists))
            put("media_urls", signAll(files.keys))
        }
    }

    // ── signed media URLs ───────────────────────────────────────────────

    private fun signAll(paths: Collection<String>) = JsonObject(paths.associateWith { path ->
        val exp = System.currentTimeMillis() / 1000 + urlTtlSeconds
        buildJsonObject {
            put("url", "$url$path?exp=$exp&sig=${sign(path, exp)}")
            put("expires_at", Instant.ofEpochSecond(exp).toString())
        }
    })

    private fun sign(path: String, exp: Long): String {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }
        return mac.doFinal("$path\n$exp".toByteArray()).toHex()
    }

    /** Serves a media file for a URL that is signed by this server and not yet expired; else 403. */
    private fun media(ex: HttpExchange, path: String) {
        val q = ex.requestURI.rawQuery.orEmpty().split('&').associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val exp = q["exp"]?.toLongOrNull()
        val valid = exp != null && exp > System.currentTimeMillis() / 1000 &&
            MessageDigest.isEqual(sign(path, exp).toByteArray(), q["sig"].orEmpty().toByteArray())
        if (!valid) return reply(ex, 403, error("signature_invalid"))
        val f = File(content, path.removePrefix("media/"))
        if (!f.isFile || f.parentFile.canonicalFile != content.canonicalFile) return reply(ex, 404, error("not_found"))
        ex.sendResponseHeaders(200, f.length())
        f.inputStream().use { it.copyTo(ex.responseBody) }
    }

    // ── helpers ─────────────────────────────────────────────────────────

    private val ok = buildJsonObject { put("ok", true) }

    /** Records a report with the id of the screen that sent it. */
    private fun ok(log: MutableList<JsonObject>, screen: Screen, body: JsonObject): Pair<Int, JsonObject> {
        log += JsonObject(body + ("screen_id" to JsonPrimitive(screen.id)))
        return 200 to ok
    }

    private fun error(code: String) = buildJsonObject { put("code", code) }

    private fun reply(ex: HttpExchange, status: Int, body: JsonObject) {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun ByteArray.toHex() = joinToString("") { "%02x".format(it) }

    private fun hex(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.toHex()

    private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).toHex()
}
