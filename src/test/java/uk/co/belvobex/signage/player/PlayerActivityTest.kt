/*
 * Runs PlayerActivity under Robolectric with three content sources: a cloud bundle activated
 * straight into the engine's store, a POSSO folder on a shadowed removable volume in USB mode, and
 * the developer slideshow. Each test seeds state through the shared app before launch. It then
 * asserts on player.current, the queue's quarantine, and the engine's prefs and status as playback
 * moves on.
 */
package uk.co.belvobex.signage.player

import android.os.Environment
import android.os.Process
import android.os.storage.StorageManager
import android.view.ViewGroup
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.StorageVolumeBuilder
import uk.co.belvobex.signage.app
import uk.co.belvobex.signage.await
import uk.co.belvobex.signage.core.Bundle
import uk.co.belvobex.signage.core.Manifest
import uk.co.belvobex.signage.core.ScheduleRule
import uk.co.belvobex.signage.core.ScreenConfig
import uk.co.belvobex.signage.core.installed
import uk.co.belvobex.signage.dev.DevFlags
import uk.co.belvobex.signage.screenText

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    /**
     * The path is relative to the working directory, so the tests must run from the project root.
     */
    private val slide = File("stubs/content/red.png").readBytes()

    /**
     * DevFlags are set by assignment and outlive a test, so they are switched off after each one.
     */
    @After
    fun flagsOff() {
        DevFlags.simulatePlaylist = false
        DevFlags.showOverlay = false
    }

    private fun launch() = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()

    @Test
    fun cloudPlaysScheduledPlaylistSkipsBrokenItemAndCompletesCycle() {
        val store = app.engine.store
        val first = store.installed("first.png", slide, 0)
        val broken = store.installed("broken.png", "not an image".toByteArray(), 1)
        val last = store.installed("last.png", File("stubs/content/green.png").readBytes(), 2)
        // The rule always points at scheduled, whose items run first, broken, last. Default holds
        // only last, so seeing first.png shows that the rule was followed.
        store.activate(Bundle("v1", ScreenConfig(orientation = "portrait"), "default",
            listOf(ScheduleRule("always", playlistId = "scheduled", allDay = true)),
            listOf(Manifest(1, "default", version = 1, items = listOf(last)),
                Manifest(1, "scheduled", version = 3, items = listOf(first, broken, last)))))

        val player = launch()
        assertTrue(await { player.current?.label == "first.png" })
        assertEquals("scheduled", app.engine.nowPlayingPlaylistId)
        assertEquals(3, app.engine.nowPlayingVersion)
        assertTrue(await { player.current?.label == "last.png" })
        // The undecodable item is expected to be skipped and quarantined under its cacheKey, with
        // its file name in the error kept in prefs.
        assertTrue(player.queue!!.isBad(broken.cacheKey))
        assertTrue(app.engine.prefs.lastError!!.contains("broken.png"))
        // After a whole cycle, the playlist becomes the last good one and the store pointer
        // records bundle version v1 as done.
        assertTrue(await { app.engine.prefs.lastGoodPlaylistId == "scheduled" && store.pointer().cycleDoneFor == "v1" })
        val frame = player.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as RotatingFrame
        // The portrait orientation in ScreenConfig is expected to rotate the root frame by 90
        // degrees.
        assertEquals(90, frame.degrees)
    }

    @Test
    fun usbModeImportsPossoFolderFromRemovableVolume() {
        val volume = Files.createTempDirectory("volume").toFile()
        val posso = File(volume, "POSSO").apply { mkdirs() }
        File(posso, "10.png").writeBytes(slide)
        // Plain string order would put 10.png first. The queue is expected in numeric order, 2
        // then 10, with notes.txt left out.
        File(posso, "2.png").writeBytes(slide)
        File(posso, "notes.txt").writeText("not content")
        // Registers the temp folder as a removable, mounted volume, so USB mode can find POSSO on
        // it without real hardware.
        shadowOf(app.getSystemService(StorageManager::class.java)).addStorageVolume(
            StorageVolumeBuilder("usb", volume, "USB", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                .setIsRemovable(true).build())
        app.engine.prefs.contentMode = "usb"

        val player = launch()
        assertTrue(await { player.current?.label == "2.png" })
        assertEquals(listOf("2.png", "10.png"), player.queue!!.entries.map { it.label })
        // Nothing in this test pairs the engine, hence the not-paired status.
        assertTrue(await { app.engine.status.value == "USB mode (not paired)" })
    }

    @Test
    fun devSlideshowQuarantinesBrokenSlideWithOverlay() {
        DevFlags.simulatePlaylist = true
        DevFlags.showOverlay = true
        val player = launch()
        assertTrue(await { player.current?.label == "dev-1.png" })
        assertTrue(screenText(player).contains("Now playing: dev-1.png"))
        // By the time dev-3.png shows, the slide keyed dev-broken is expected to be quarantined.
        assertTrue(await { player.current?.label == "dev-3.png" })
        assertTrue(player.queue!!.isBad("dev-broken"))
    }
}
