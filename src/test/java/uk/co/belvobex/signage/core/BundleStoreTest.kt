/*
 * Checks BundleStore and BundleSyncer with plain JUnit in a temporary folder. The cases cover
 * verified installs, activation with a kept previous bundle, garbage collection after a completed
 * cycle, recovery from a corrupt pointer, retries with backoff and the sync outcomes, and the
 * decoding of a snake_case manifest response.
 */
package uk.co.belvobex.signage.core

import java.io.File
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import uk.co.belvobex.signage.core.BundleStore.InstallResult

class BundleStoreTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Lazy, so the store is built only after the rule has created tmp.root.
     */
    private val store by lazy { BundleStore(tmp.root) }
    private val a = "aaaa".toByteArray()

    /**
     * Each test bundle has one playlist, "p", at schema 1 and version 1.
     */
    private fun bundle(version: String, vararg items: ManifestItem) =
        Bundle(version, defaultPlaylistId = "p", playlists = listOf(Manifest(1, "p", version = 1, items = items.toList())))

    @Test
    fun installVerifiesSizeAndHash() {
        val it = item("a.png", a)
        // The expected size comes first and the written size second, so three bytes against four
        // gives (4, 3).
        assertEquals(InstallResult.SizeMismatch(4, 3), store.install(it) { out -> out.write("aaa".toByteArray()) })
        // The right size with the wrong bytes fails on the hash instead.
        assertTrue(store.install(it) { out -> out.write("bbbb".toByteArray()) } is InstallResult.HashMismatch)
        assertEquals(InstallResult.SizeMismatch(4, 6), store.install(it) { out -> out.write("aaaaaa".toByteArray()) })
        assertTrue(store.install(it) { throw IOException("cut") } is InstallResult.Failed)
        // None of the four failed installs left a file behind.
        assertFalse(store.has(it))
        assertEquals(InstallResult.Ok, store.install(it) { out -> out.write(a) })
        assertTrue(store.has(it))
        assertEquals(a.toList(), store.mediaFile(it).readBytes().toList())
    }

    @Test
    fun activateNeedsAllFilesAndKeepsPrevious() {
        val x = store.installed("x.png", a)
        // Activating with an item that was never installed throws and leaves no active bundle.
        assertThrows(IllegalStateException::class.java) { store.activate(bundle("v0", x, item("gone.png", "zz".toByteArray()))) }
        assertNull(store.active())
        store.activate(bundle("v1", x))
        store.activate(bundle("v2", x))
        assertEquals("v2", store.active()!!.bundleVersion)
        // Each activation moves the old active bundle to previous.
        assertEquals("v1", store.previous()!!.bundleVersion)
    }

    @Test
    fun gcWaitsForCycleAndKeepsActiveAndPreviousMedia() {
        val x = store.installed("x.png", "x".toByteArray())
        val y = store.installed("y.png", "yy".toByteArray())
        val z = store.installed("z.png", "zzz".toByteArray())
        store.activate(bundle("v1", x))
        store.activate(bundle("v2", y))
        store.activate(bundle("v3", z))
        // Nothing is collected before a playback cycle completes.
        assertEquals(0L, store.gc())
        store.markCycleComplete()
        assertEquals(1L, store.gc())
        // Only x goes, because v1 alone used it and v1 is neither active (v3) nor previous (v2).
        assertFalse(store.has(x))
        assertTrue(store.has(y) && store.has(z))
        // The json file of v1 is removed along with its media.
        assertEquals(listOf("v2.json", "v3.json"), File(tmp.root, "bundles").list()!!.sorted())
    }

    @Test
    fun corruptPointerReadsEmptyAndClearDropsAll() {
        store.activate(bundle("v1", store.installed("x.png", a)))
        File(tmp.root, "pointer.json").writeText("{not json")
        // An unreadable pointer reads as an empty Pointer instead of throwing.
        assertEquals(BundleStore.Pointer(), store.pointer())
        store.activate(bundle("v1", store.installed("x.png", a)))
        store.clear()
        assertNull(store.active())
        assertEquals(0L, store.cacheBytes())
    }

    @Test
    fun syncerRetriesWithBackoffThenActivates() {
        val sleeps = mutableListOf<Long>()
        var tries = 0
        // The fetcher fails twice and then writes the bytes.
        val out = BundleSyncer(store, { sleeps += it }).sync(bundle("v1", item("a.png", a))) { _, sink ->
            if (++tries < 3) throw IOException("flaky") else sink.write(a)
        }
        assertTrue(out is BundleSyncer.Outcome.Activated)
        // The injected sleep records a delay before each retry: 2 s after the first failure and 4
        // s after the second.
        assertEquals(listOf(2_000L, 4_000L), sleeps)
        // The same version again is Unchanged without fetching; error("no") would fail the test if
        // it fetched.
        assertEquals(BundleSyncer.Outcome.Unchanged, BundleSyncer(store, {}).sync(bundle("v1", item("a.png", a))) { _, _ -> error("no") })
    }

    @Test
    fun syncerFailureAndUnsupportedSchemaKeepPointer() {
        store.activate(bundle("v1", store.installed("x.png", a)))
        val failed = BundleSyncer(store, {}).sync(bundle("v2", item("b.png", "bb".toByteArray()))) { _, _ -> throw IOException("down") }
        assertTrue((failed as BundleSyncer.Outcome.Failed).reason.contains("after 3 attempts"))
        val v3 = Bundle("v3", playlists = listOf(Manifest(2, "p", version = 1, items = listOf(item("c.png", a)))))
        // Schema 2 is rejected before any download.
        assertEquals(BundleSyncer.Outcome.UnsupportedSchema(2), BundleSyncer(store, {}).sync(v3) { _, _ -> error("no") })
        // Neither the failure nor the rejection moved the pointer off v1.
        assertEquals(BundleStore.Pointer("v1"), store.pointer())
    }

    @Test
    fun manifestResponseDecodesSnakeCase() {
        val r = signageJson.decodeFromString(ManifestResponse.serializer(), """{"changed":true,"bundle_version":"b7",
            "config":{"screen_name":"Hall","content_mode":"usb","orientation":null,"extra":1},"default_playlist_id":"p",
            "playlists":[{"schema":1,"playlist_id":"p","version":2,"items":[{"type":"video","storage_path":"m/v.mp4",
            "size_bytes":9,"sha256":"AB","play_full_video":true}]}],
            "media_urls":{"m/v.mp4":{"url":"http://x/v","expires_at":"2030-01-01T00:00:00Z"}}}""")
        val b = r.toBundle()
        // Keys are snake_case, and the unknown "extra" key is skipped.
        assertEquals("usb", b.config.contentMode)
        // A null orientation decodes as "landscape".
        assertEquals("landscape", b.config.orientation)
        // The cache key is the lower-cased hash and the size, so "AB" and 9 give "ab-9".
        assertEquals("ab-9", b.playlist("p")!!.items[0].cacheKey)
        assertTrue(b.allItems()[0].isVideo && b.allItems()[0].playFullVideo)
        assertEquals("http://x/v", r.mediaUrls["m/v.mp4"]!!.url)
        assertEquals("b7", b.bundleVersion)
    }
}
