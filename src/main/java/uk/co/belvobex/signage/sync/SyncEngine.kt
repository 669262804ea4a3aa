package uk.co.belvobex.signage.sync

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import uk.co.belvobex.signage.core.Backoff
import uk.co.belvobex.signage.core.BundleStore
import uk.co.belvobex.signage.core.BundleSyncer
import uk.co.belvobex.signage.core.ManifestItem
import uk.co.belvobex.signage.core.ManifestResponse
import uk.co.belvobex.signage.core.SignedUrl
import uk.co.belvobex.signage.core.signageJson
import uk.co.belvobex.signage.data.Prefs
import uk.co.belvobex.signage.data.TokenStore
import uk.co.belvobex.signage.log.RingLog
import uk.co.belvobex.signage.net.ApiResult
import uk.co.belvobex.signage.net.SignageApi
import uk.co.belvobex.signage.settings.HardwareInfo

/**
 * Pairs the device and runs two loops:
 *   • main loop — pairing while unpaired, otherwise manifest checks that download
 *     and activate new bundles via [BundleSyncer];
 *   • heartbeat loop — periodic liveness ping with now-playing and storage info.
 *
 * Terminal server states route through [handleHttp]:
 *   • `device_revoked` / `invalid_token` / `screen_not_found` → [revokeLocally]
 *     (drop token, clear cache, re-enter pairing);
 *   • `module_disabled` → status only and a slow recheck; the cache keeps playing.
 *
 * In content mode `usb` no pairing is attempted and cloud downloads are paused.
 */
class SyncEngine(
    private val context: Context,
    val store: BundleStore,
    val tokens: TokenStore,
    val prefs: Prefs,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val api = SignageApi { tokens.token }
    private val syncer = BundleSyncer(store)
    private val manifestBackoff = Backoff()
    private val heartbeatBackoff = Backoff()
    /**
     * Conflated: any number of forceSync calls before the main loop waits collapse into one
     * pending wake-up, and trySend never suspends.
     */
    private val trigger = Channel<Unit>(Channel.CONFLATED)
    private var started = false

    val isPaired: Boolean get() = tokens.token != null

    // --- observable state -----------------------------------------------------------
    data class PairingState(
        val code: String?,
        val expiresAtMs: Long,
        val message: String?,   // set when no pairing code could be obtained
        val afterRevoke: Boolean,
    )
    private val _pairing = MutableStateFlow<PairingState?>(null)
    val pairing: StateFlow<PairingState?> = _pairing

    /** Bumped whenever the active content or the content mode changes. */
    private val _epoch = MutableStateFlow(0)
    val contentEpoch: StateFlow<Int> = _epoch

    /** Human-readable sync status for the operator screen. */
    private val _status = MutableStateFlow("starting")
    val status: StateFlow<String> = _status

    // --- now-playing (fed by the player, echoed in heartbeats) -----------------------
    @Volatile var nowPlayingPlaylistId: String? = null
    @Volatile var nowPlayingVersion: Int? = null

    fun start() {
        // Later calls return early, so each loop is launched only once.
        if (started) return
        started = true
        scope.launch { mainLoop() }
        scope.launch { heartbeatLoop() }
    }

    /** Wakes the main loop for an immediate manifest check. */
    fun forceSync() {
        trigger.trySend(Unit)
    }

    // =================================================================================
    // Main loop — pairing + manifest checks
    // =================================================================================

    private suspend fun mainLoop() {
        while (true) {
            // Any exception in one round becomes a backoff delay instead of ending the loop.
            val wait = try {
                if (tokens.token == null && prefs.contentMode == "usb") {
                    // USB mode with no identity: nothing to pair, no uplink at all.
                    _pairing.value = null
                    _status.value = "USB mode (not paired)"
                    60_000L
                } else if (tokens.token == null) {
                    // A zero wait below makes the loop re-check the token at once, so a fresh
                    // pairing goes straight to a manifest check.
                    pairUntilDone()   // returns once paired or switched to USB mode
                    0L
                } else {
                    checkManifest()
                }
            } catch (e: Exception) {
                RingLog.e("sync loop error", e)
                manifestBackoff.next()
            }
            // A zero wait goes straight to the next iteration. A trigger left pending in the
            // channel, such as the one sent after pairing, ends the next wait at once.
            if (wait > 0) awaitTrigger(wait)
        }
    }

    private suspend fun awaitTrigger(delayMs: Long) {
        withTimeoutOrNull(delayMs) { trigger.receive() }
    }

    /** One manifest call + (if changed) one sync. Returns the delay until the next check. */
    private fun checkManifest(): Long {
        val body = buildMap<String, JsonElement> {
            // bundle_version is sent only when a bundle is active, so the first sync sends an
            // empty body.
            store.pointer().active?.let { put("bundle_version", JsonPrimitive(it)) }
        }
        // Clamped to 30–3600 s. For example, 10 → 30_000 ms; no active config → 120_000 ms.
        val interval = (store.active()?.config?.manifestCheckIntervalSeconds ?: 120)
            .coerceIn(30, 3600) * 1000L
        when (val r = api.call("manifest", body)) {
            is ApiResult.Ok -> {
                manifestBackoff.reset()
                val resp = signageJson.decodeFromJsonElement<ManifestResponse>(r.body)
                if (!resp.changed) {
                    _status.value = "up to date"
                    prefs.lastSyncAt = System.currentTimeMillis()
                    return interval
                }
                applyBundle(resp)
                // The next check uses the interval pushed with this manifest, not the one from the
                // previously active bundle.
                return (resp.config?.manifestCheckIntervalSeconds ?: 120).coerceIn(30, 3600) * 1000L
            }
            is ApiResult.Http -> return handleHttp("manifest", r)
                ?: manifestBackoff.next()
            else -> {
                _status.value = "offline — playing cache"
                return manifestBackoff.next()
            }
        }
    }

    /**
     * Applies pushed config (screen name, content mode), then downloads the missing
     * files and activates the bundle.
     */
    private fun applyBundle(resp: ManifestResponse) {
        val bundle = resp.toBundle()
        resp.config?.let { cfg ->
            prefs.screenName = cfg.screenName
            if (cfg.contentMode != prefs.contentMode) {
                RingLog.i("content mode ${prefs.contentMode} → ${cfg.contentMode}")
                prefs.contentMode = cfg.contentMode
                // Bumped even when the new mode is USB and no download follows.
                _epoch.value++
            }
        }
        // The mode is read after the pushed config is applied, so a manifest that switches to USB
        // stops downloads in the same call.
        if (prefs.contentMode == "usb") {
            // Cloud downloads stop in USB mode; name/mode still arrive through the manifest.
            _status.value = "USB mode — cloud downloads paused"
            return
        }
        // A copy, so URL refreshes during this sync never modify resp.
        val mediaUrls = resp.mediaUrls.toMutableMap()
        // Check storage before downloading: a bundle that cannot fit keeps the
        // current active content and reports the failure.
        val needed = store.missing(bundle).sumOf { it.sizeBytes }
        // When nothing is missing, the space check is skipped.
        if (needed > 0 && !hasSpaceFor(needed)) {
            report(success = false, bundleVersion = bundle.bundleVersion,
                error = "insufficient storage: need ${needed / 1_000_000} MB")
            return
        }
        _status.value = "downloading ${store.missing(bundle).size} file(s)"
        val out = syncer.sync(bundle) { item, sink -> fetch(item, mediaUrls, sink) }
        when (out) {
            is BundleSyncer.Outcome.Activated -> {
                RingLog.i("activated bundle ${bundle.bundleVersion} (${out.downloaded} new files)")
                report(success = true, bundleVersion = bundle.bundleVersion, error = null)
                _epoch.value++
            }
            BundleSyncer.Outcome.Unchanged -> _status.value = "up to date"
            is BundleSyncer.Outcome.Failed -> report(false, bundle.bundleVersion, out.reason)
            is BundleSyncer.Outcome.UnsupportedSchema -> {
                _status.value = "unsupported manifest schema ${out.schema}"
                reportError("unsupported manifest schema ${out.schema}; keeping current content")
            }
        }
    }

    private fun hasSpaceFor(bytes: Long): Boolean {
        val dir = context.filesDir
        // Keeps a 200 MiB reserve. For example, needing 50_000_000 bytes requires more than
        // 259_715_200 bytes usable.
        if (dir.usableSpace > bytes + 200L * 1024 * 1024) return true
        // GC runs only when the first check fails.
        store.gc() // reclaim retired cache first
        return dir.usableSpace > bytes + 200L * 1024 * 1024
    }

    /**
     * Source one file: fresh-enough signed URL → streamed download. A rejected
     * URL (HTTP 400/403 from storage) gets its signed URL refreshed before the
     * error is passed on.
     */
    private fun fetch(item: ManifestItem, mediaUrls: MutableMap<String, SignedUrl>, sink: OutputStream) {
        var signed = mediaUrls[item.storagePath]
        // A missing or expiring URL is refreshed before use. refreshUrl throws IOException if none
        // can be obtained.
        if (signed == null || expired(signed)) signed = refreshUrl(item, mediaUrls)
        try {
            api.download(signed.url, sink)
        } catch (e: SignageApi.HttpStatusException) {
            if (e.status == 400 || e.status == 403) {
                // Expired URL slipped through (storage's verdict: the URL is dead).
                refreshUrl(item, mediaUrls)
            }
            throw e
        }
    }

    private fun refreshUrl(item: ManifestItem, mediaUrls: MutableMap<String, SignedUrl>): SignedUrl {
        val body = mapOf(
            "storage_paths" to buildJsonArray { add(JsonPrimitive(item.storagePath)) },
        )
        // HTTP errors may still revoke the device here. The lookup below then decides the outcome.
        when (val r = api.call("media_urls", body)) {
            is ApiResult.Ok -> {
                val fresh = r.body["media_urls"]?.let {
                    signageJson.decodeFromJsonElement<Map<String, SignedUrl>>(it)
                }.orEmpty()
                mediaUrls.putAll(fresh)
            }
            is ApiResult.Http -> handleHttp("media_urls", r)
            else -> {}
        }
        // Offline, or the server omitted this path: the download fails with IOException.
        return mediaUrls[item.storagePath]
            ?: throw IOException("no signed URL for ${item.storagePath}")
    }

    /** Refresh a URL that is expired — or within 60 s of expiry (clock-skew margin). */
    private fun expired(s: SignedUrl): Boolean = runCatching {
        // A URL with no expiry is treated as valid, and so is an unparsable expiry, through
        // getOrDefault(false).
        val expMs = s.expiresAt?.let { Instant.parse(it).toEpochMilli() } ?: return@runCatching false
        // With the 60 s margin, a URL expiring at 12:00:30 counts as expired from 11:59:30.
        expMs - 60_000 < System.currentTimeMillis()
    }.getOrDefault(false)

    // =================================================================================
    // Pairing
    // =================================================================================

    private suspend fun pairUntilDone() {
        // Read once per pairing session, so every PairingState shown in it carries the same flag.
        val afterRevoke = prefs.wasRevoked
        val requestBackoff = Backoff(5_000L, 300_000L)
        while (tokens.token == null && prefs.contentMode != "usb") {
            when (val r = api.call("request_code", mapOf("device_info" to deviceInfo()), retry = false)) {
                is ApiResult.Ok -> {
                    val code = r.body["pairing_code"]?.jsonPrimitive?.content
                    // Without a poll secret the code cannot be polled, so another one is
                    // requested after a backoff delay.
                    val secret = r.body["poll_secret"]?.jsonPrimitive?.content
                    if (secret == null) { delay(requestBackoff.next()); continue }
                    requestBackoff.reset()
                    val expiresAt = runCatching {
                        // A missing or unparsable expires_at falls back to 10 minutes from now.
                        Instant.parse(r.body["expires_at"]!!.jsonPrimitive.content).toEpochMilli()
                    }.getOrDefault(System.currentTimeMillis() + 600_000)
                    val pollEvery = r.body["poll_interval_seconds"]?.jsonPrimitive?.int ?: 5
                    // Clamped to 2–60 s. For example, 1 → 2_000 ms; missing → 5_000 ms.
                    val pollMs = pollEvery.coerceIn(2, 60) * 1000L
                    _pairing.value = PairingState(code, expiresAt, null, afterRevoke)
                    _status.value = "waiting for pairing"
                    val paired = pollUntil(secret, expiresAt, pollMs)
                    // Expired or unpaired: the while condition re-checks token and mode before a
                    // new code is requested.
                    if (paired) return
                }
                is ApiResult.Http -> {
                    // A null code with expiresAtMs 0 marks the no-code state, and the message
                    // explains why.
                    _pairing.value = PairingState(null, 0,
                        if (r.status == 429) "Too many attempts — retrying shortly"
                        else "Server unavailable — retrying", afterRevoke)
                    delay(requestBackoff.next())
                }
                else -> {
                    _pairing.value = PairingState(null, 0,
                        "No internet connection — check the network cable or Wi-Fi", afterRevoke)
                    delay(requestBackoff.next())
                }
            }
        }
    }

    /** Poll at server cadence until paired / expired / unrecoverable. True = paired. */
    private suspend fun pollUntil(secret: String, expiresAt: Long, intervalMs: Long): Boolean {
        // Expiry is judged by the wall clock, matching the server's expires_at.
        while (System.currentTimeMillis() < expiresAt) {
            // The delay comes first, so the first poll waits a full interval.
            delay(intervalMs)
            // Switching to USB mode abandons pairing.
            if (prefs.contentMode == "usb") return false
            when (val r = api.call("poll", mapOf("poll_secret" to JsonPrimitive(secret)), retry = false)) {
                is ApiResult.Ok -> if (r.body["status"]?.jsonPrimitive?.content == "paired") {
                    // Paired but no token: the session is given up and a new code is requested.
                    val token = r.body["device_token"]?.jsonPrimitive?.content ?: return false
                    tokens.token = token
                    prefs.wasRevoked = false
                    _pairing.value = null
                    val screenId = r.body["screen_id"]?.jsonPrimitive?.content
                    RingLog.i("paired to screen $screenId")
                    // Wakes the main loop so the first manifest check does not wait.
                    forceSync()
                    return true
                }
                is ApiResult.Http -> when (r.status) {
                    410 -> return false                     // expired → outer loop re-requests
                    // The 30 s is added on top of the normal interval. Other HTTP statuses keep
                    // polling.
                    429 -> delay(30_000)                    // back off, never hot-loop
                }
                else -> Unit                                // transient: keep polling
            }
        }
        return false
    }

    // =================================================================================
    // Heartbeat loop
    // =================================================================================

    private suspend fun heartbeatLoop() {
        while (true) {
            val intervalSec = store.active()?.config?.heartbeatIntervalSeconds ?: 60
            // Clamped to 15–3600 s. The interval is re-read every round, so a new bundle's config
            // applies on the next beat.
            var waitMs = intervalSec.coerceIn(15, 3600) * 1000L
            // Still sleeps one interval before re-checking for a token.
            if (tokens.token == null) {          // usb/unpaired: zero uplink
                delay(waitMs)
                continue
            }
            val body = buildMap<String, JsonElement> {
                put("app_version", JsonPrimitive("1.0.0"))
                // active_playlist_id is always sent, as JSON null when nothing plays.
                // active_version is omitted instead.
                put("active_playlist_id", nowPlayingPlaylistId?.let { JsonPrimitive(it) } ?: JsonNull)
                nowPlayingVersion?.let { put("active_version", JsonPrimitive(it)) }
                put("device_info", deviceInfo())
                put("storage_info", buildJsonObject {
                    put("free_bytes", JsonPrimitive(context.filesDir.usableSpace))
                    put("total_bytes", JsonPrimitive(context.filesDir.totalSpace))
                    put("cache_bytes", JsonPrimitive(store.cacheBytes()))
                })
            }
            when (val r = api.call("heartbeat", body)) {
                is ApiResult.Ok -> heartbeatBackoff.reset()
                is ApiResult.Http -> waitMs = handleHttp("heartbeat", r) ?: heartbeatBackoff.next()
                else -> waitMs = heartbeatBackoff.next().coerceAtMost(5 * waitMs)
            }
            delay(waitMs)
        }
    }

    // =================================================================================
    // Telemetry
    // =================================================================================

    /** Records the sync result locally and sends a sync_report to the server. */
    private fun report(success: Boolean, bundleVersion: String, error: String?) {
        prefs.lastSyncAt = System.currentTimeMillis()
        prefs.lastSyncResult = if (success) "success $bundleVersion" else "failed: $error"
        _status.value = if (success) "up to date" else "sync failed — playing previous content"
        if (!success) {
            RingLog.w("sync failed: $error")
            prefs.lastError = error
        }
        val body = buildMap<String, JsonElement> {
            put("status", JsonPrimitive(if (success) "success" else "failed"))
            put("bundle_version", JsonPrimitive(bundleVersion))
            if (success) {
                // On success, the default playlist of the now-active bundle is reported.
                store.active()?.let { b -> b.defaultPlaylistId?.let(b::playlist) }?.let { pl ->
                    put("active_playlist_id", JsonPrimitive(pl.playlistId))
                    put("active_version", JsonPrimitive(pl.version))
                }
            } else {
                put("error", JsonPrimitive(error ?: "sync failed"))
            }
        }
        (api.call("sync_report", body) as? ApiResult.Http)?.let { handleHttp("sync_report", it) }
    }

    private var lastErrorReportAt = -60_000L

    /** Player failures / critical conditions → rate-limited local + server breadcrumbs. */
    fun reportError(message: String) {
        RingLog.w("error: $message")
        prefs.lastError = message
        val now = SystemClock.elapsedRealtime()
        // At most one server report per 60 s, measured with elapsedRealtime so wall-clock changes
        // don't affect it; the first report goes out even in the first minute after boot. Reports
        // inside the window, or while unpaired, stay local.
        if (tokens.token != null && now - lastErrorReportAt >= 60_000) {
            lastErrorReportAt = now
            scope.launch {
                (api.call("error_report", mapOf("error" to JsonPrimitive(message.take(900)))) as? ApiResult.Http)
                    ?.let { handleHttp("error_report", it) }
            }
        }
    }

    // =================================================================================
    // Mapping of terminal server errors
    // =================================================================================

    /**
     * Handle an HTTP-level error; returns a suggested delay for THIS call, or null
     * (caller backs off on its own cadence).
     */
    private fun handleHttp(action: String, r: ApiResult.Http): Long? {
        RingLog.w("$action → ${r.status} ${r.code}")
        return when {
            // 0 means "act now": the caller's next round finds no token and enters pairing.
            r.status == 401 && (r.code == "device_revoked" || r.code == "invalid_token") -> {
                revokeLocally("server said ${r.code}")
                0L
            }
            r.status == 404 && r.code == "screen_not_found" -> {
                revokeLocally("screen deleted")
                0L
            }
            r.status == 403 && r.code == "module_disabled" -> {
                // Identity kept, content keeps playing from cache; recheck slowly.
                _status.value = "Digital Signage add-on is off — playing cache"
                // 15 minutes = 900_000 ms.
                15 * 60_000L
            }
            else -> null
        }
    }

    /**
     * Local revocation: drop the token, clear the content cache, mark the device as
     * [revoked] (false for a deliberate unpair) and re-enter pairing.
     */
    fun revokeLocally(why: String, revoked: Boolean = true) {
        RingLog.w("revoking locally: $why")
        tokens.token = null
        store.clear()
        prefs.lastGoodPlaylistId = null
        prefs.wasRevoked = revoked
        nowPlayingPlaylistId = null
        // Bumped after the cache is cleared, so the reload finds no content.
        _epoch.value++ // player reloads without content
        forceSync()
    }

    /** Operator unpair: best-effort server call, then local revocation. */
    fun unpair(done: () -> Unit) {
        scope.launch {
            // The result is ignored; local revocation always follows.
            if (tokens.token != null) api.call("unpair")
            // Deliberate unpair → clean pairing screen. The flag is set before revokeLocally
            // wakes the main loop, which reads it when pairing starts.
            revokeLocally("unpaired from settings", revoked = false)
            done()
        }
    }

    /** Called by the player on every completed cycle — reclaims retired cache. */
    fun onCycleComplete() {
        scope.launch {
            store.markCycleComplete()
            // GC runs after the cycle is recorded.
            val freed = store.gc()
            if (freed > 0) RingLog.i("cache GC freed ${freed / 1024} KB")
        }
    }

    /** Content changed on disk (USB import): let the player reload from the new active. */
    fun notifyContentChanged() { _epoch.value++ }

    private fun deviceInfo() = buildJsonObject {
        put("model", JsonPrimitive("${Build.MANUFACTURER} ${Build.MODEL}"))
        put("android", JsonPrimitive(Build.VERSION.RELEASE))
        put("serial_hint", JsonPrimitive(
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                .orEmpty().takeLast(4)))
        put("app_version", JsonPrimitive("1.0.0"))
        HardwareInfo.ipAddress(context)?.let { put("ip", JsonPrimitive(it)) }
        put("uptime_s", JsonPrimitive(SystemClock.elapsedRealtime() / 1000))
    }

    val mode: String get() = prefs.contentMode

    companion object {
        fun cloudRoot(context: Context) = File(context.filesDir, "cloud")
    }
}
