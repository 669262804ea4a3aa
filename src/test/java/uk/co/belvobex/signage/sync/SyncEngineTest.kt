/*
 * Checks the engine's network jobs end to end against a live stub on loopback. It covers pairing,
 * content sync and its report, signed-URL refresh and heartbeats. It also covers the server's
 * module-off, revoke and delete answers, unpairing, error-report throttling, a pushed USB mode and
 * simulated offline. One stub serves every test, so tests that change its fields restore them in
 * finally. Reports are filtered by screen because the lists accumulate across tests.
 */
package uk.co.belvobex.signage.sync

import android.os.Looper
import java.io.File
import java.time.Duration
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uk.co.belvobex.signage.app
import uk.co.belvobex.signage.await
import uk.co.belvobex.signage.dev.DevFlags
import uk.co.belvobex.signage.pairEngine
import uk.co.belvobex.signage.startStub
import uk.co.belvobex.signage.stub.StubBackend

/** The sync jobs through the engine as SignageApp builds it, against the stub backend. */
@RunWith(RobolectricTestRunner::class)
class SyncEngineTest {
    companion object {
        lateinit var stub: StubBackend

        // The engine reads the backend URL when the app builds it, before each test starts.
        @BeforeClass @JvmStatic fun up() { stub = startStub() }
        @AfterClass @JvmStatic fun down() = stub.stop()
    }

    /**
     * This is a getter, so each use reads app.engine afresh instead of holding an engine fetched
     * when the test instance was built.
     */
    private val engine get() = app.engine

    /** The reports of one screen. */
    private fun List<JsonObject>.from(screen: String) = filter { it["screen_id"]?.jsonPrimitive?.content == screen }

    /**
     * Pairs a new screen, starts the engine and waits until that screen has a sync report and the
     * status is up to date; returns the screen id.
     */
    private fun syncedScreen(): String {
        val screen = stub.pairEngine(engine)
        engine.start()
        assertTrue(await { stub.syncReports.from(screen).isNotEmpty() && engine.status.value == "up to date" })
        return screen
    }

    @Test
    fun pairingShowsCodeStoresTokenAndChecksManifest() {
        // The stub sends this as poll_interval_seconds with each code, which shortens the wait for
        // the paired answer.
        stub.pollIntervalSeconds = 2
        engine.start()
        assertTrue(await { engine.pairing.value?.code != null })
        // Manifest calls are counted before pairing, so the later count shows a manifest request
        // made after the token arrived.
        val manifests = stub.calls.count { it == "manifest" }
        assertNotNull(stub.pair(engine.pairing.value!!.code!!))
        assertTrue(await { engine.isPaired && engine.pairing.value == null })
        assertTrue(await { stub.calls.count { it == "manifest" } > manifests })
    }

    @Test
    fun tooManyCodeRequestsSayTooManyAttempts() {
        // With a limit of 0, the stub answers every request_code with 429 rate_limited.
        stub.codesPerMinute = 0
        try {
            engine.start()
            assertTrue(await { engine.pairing.value?.message?.startsWith("Too many attempts") == true })
        } finally {
            // Restored to a high limit so that later tests, which share the stub, can still get
            // codes.
            stub.codesPerMinute = 1000
        }
    }

    @Test
    fun contentSyncDownloadsVerifiesActivatesAndReports() {
        val screen = syncedScreen()
        val bundle = engine.store.active()!!
        assertEquals(3, bundle.allItems().size)
        assertTrue(bundle.allItems().all { engine.store.has(it) })
        val report = stub.syncReports.from(screen).last()
        assertEquals("success", report["status"]!!.jsonPrimitive.content)
        assertEquals(bundle.bundleVersion, report["bundle_version"]!!.jsonPrimitive.content)

        // A second sync of an unchanged bundle: the stub answers changed false when the sent
        // bundle_version matches. lastSyncAt is expected to advance, but no second sync report is
        // expected.
        val synced = engine.prefs.lastSyncAt
        engine.forceSync()
        assertTrue(await { engine.prefs.lastSyncAt > synced && engine.status.value == "up to date" })
        assertEquals(1, stub.syncReports.from(screen).size)
    }

    @Test
    fun expiringSignedUrlsAreRefreshedBeforeDownload() {
        stub.urlTtlSeconds = 30   // inside the player's 60 s margin
        try {
            syncedScreen()
            // The short TTL should make the engine ask media_urls for fresh links before
            // downloading.
            assertTrue(stub.calls.contains("media_urls"))
        } finally {
            // 3600 is the stub's own default.
            stub.urlTtlSeconds = 3600
        }
    }

    @Test
    fun heartbeatCarriesNowPlayingAndStorage() {
        // Set before the engine starts, so the heartbeat already carries it.
        engine.nowPlayingPlaylistId = "welcome"
        val screen = stub.pairEngine(engine)
        engine.start()
        assertTrue(await { stub.heartbeats.from(screen).isNotEmpty() })
        val beat = stub.heartbeats.from(screen).last()
        assertEquals("welcome", beat["active_playlist_id"]!!.jsonPrimitive.content)
        assertNotNull(beat["storage_info"])
    }

    @Test
    fun moduleOffKeepsContentAndRevokeReentersPairing() {
        syncedScreen()
        // The stub now answers every device call with 403 module_disabled, and both content and
        // pairing are expected to survive it.
        stub.moduleEnabled = false
        try {
            engine.forceSync()
            assertTrue(await { engine.status.value.startsWith("Digital Signage add-on is off") })
            assertNotNull(engine.store.active())
            assertTrue(engine.isPaired)
        } finally {
            stub.moduleEnabled = true
        }
        // Revoking marks the screen paired last, so the stub answers 401 device_revoked. Unlike
        // module off, this is expected to unpair and clear the store.
        stub.revoke()
        engine.forceSync()
        assertTrue(await { engine.pairing.value?.afterRevoke == true })
        assertFalse(engine.isPaired)
        assertNull(engine.store.active())
    }

    @Test
    fun deletedScreenClearsCacheAndReentersPairing() {
        syncedScreen()
        // The stub now answers 404 screen_not_found for this screen.
        stub.deleteScreen()
        engine.forceSync()
        assertTrue(await { engine.pairing.value != null && engine.store.active() == null })
        assertFalse(engine.isPaired)
    }

    @Test
    fun unpairTellsServerAndForgetsToken() {
        syncedScreen()
        var done = false
        engine.unpair { done = true }
        assertTrue(await { done })
        assertTrue(stub.calls.contains("unpair"))
        assertFalse(engine.isPaired)
        // A voluntary unpair is not recorded as a revoke.
        assertFalse(engine.prefs.wasRevoked)
        assertNull(engine.store.active())
    }

    @Test
    fun errorReportsReachServerAtMostOnceAMinute() {
        val screen = stub.pairEngine(engine)
        val mine = { stub.errorReports.from(screen) }
        // Two errors within a minute: only the first is expected to reach the server, while prefs
        // keep the latest.
        engine.reportError("first")
        engine.reportError("second")
        assertTrue(await { mine().size == 1 })
        assertEquals("second", engine.prefs.lastError)
        // Advancing the main looper's clock by 61 s moves past the one-minute window, so the third
        // report is expected to go out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        engine.reportError("third")
        assertTrue(await { mine().size == 2 })
        assertEquals(listOf("first", "third"), mine().map { it["error"]!!.jsonPrimitive.content })
    }

    @Test
    fun pushedUsbModePausesCloudDownloads() {
        val bundleJson = File(stub.content, "bundle.json")
        val original = bundleJson.readText()
        // The stub reads bundle.json on every manifest request, so editing the shared file changes
        // the pushed mode. finally restores it for the other tests.
        bundleJson.writeText(original.replace("\"content_mode\": \"cloud\"", "\"content_mode\": \"usb\""))
        try {
            stub.pairEngine(engine)
            engine.start()
            assertTrue(await { engine.status.value == "USB mode — cloud downloads paused" })
            assertEquals("usb", engine.mode)
            // Entering USB mode is expected to bump contentEpoch once and to leave no cloud bundle
            // active.
            assertEquals(1, engine.contentEpoch.value)
            assertNull(engine.store.active())
        } finally {
            bundleJson.writeText(original)
        }
    }

    @Test
    fun simulatedOfflineSendsNothing() {
        DevFlags.simulateOffline = true
        try {
            val before = stub.calls.size
            engine.start()
            assertTrue(await { engine.pairing.value?.message?.startsWith("No internet connection") == true })
            // The engine is expected to report offline without sending anything, so the stub's
            // count is unchanged.
            assertEquals(before, stub.calls.size)
        } finally {
            DevFlags.simulateOffline = false
        }
    }
}
