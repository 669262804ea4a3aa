/*
 * Checks device-level rules under Robolectric against the shared test application. The rules are:
 * prefs defaults and a PIN change that lasts, a token store that keeps the token only in memory
 * when it isn't secure, the order of the hardware report rows, RotatingFrame layout on quarter and
 * half turns, and RingLog file rotation.
 */
package uk.co.belvobex.signage

import android.view.View
import android.view.View.MeasureSpec
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.co.belvobex.signage.data.Prefs
import uk.co.belvobex.signage.data.TokenStore
import uk.co.belvobex.signage.log.RingLog
import uk.co.belvobex.signage.player.RotatingFrame
import uk.co.belvobex.signage.settings.HardwareInfo

@RunWith(RobolectricTestRunner::class)
class DeviceRulesTest {
    @Test
    fun pinIsDefaultUntilSetAndContentModeDefaultsToCloud() {
        val prefs = Prefs(app)
        assertEquals("cloud", prefs.contentMode)
        assertTrue(prefs.pinIsDefault && prefs.checkPin("2468"))
        assertFalse(prefs.checkPin("1357"))
        prefs.setPin("1357")
        // A fresh Prefs sees the new PIN, so setPin persists it and doesn't just cache it.
        assertTrue(Prefs(app).checkPin("1357"))
        assertFalse(prefs.checkPin("2468") || prefs.pinIsDefault)
    }

    @Test
    fun tokenStoreWithoutKeystoreHoldsTokenInMemoryOnly() {
        val tokens = TokenStore(app)
        // Under this runner the store reports itself as not secure, which is the case the rest of
        // this test covers.
        assertFalse(tokens.isSecure)
        tokens.token = "secret"
        assertEquals("secret", tokens.token)
        // A second instance doesn't see the token, so it was held only in the first one's memory.
        assertNull(TokenStore(app).token)
        // No shared-preferences file may contain the token text.
        assertFalse(File(app.dataDir, "shared_prefs").walk().any { it.isFile && it.readText().contains("secret") })
        tokens.token = null
        assertNull(tokens.token)
    }

    @Test
    fun hardwareReportRowsInOrder() {
        val rows = HardwareInfo.report(app)
        assertEquals(listOf("Device", "Board / SoC", "Android", "ABIs", "RAM", "Storage", "Display", "HDMI-CEC",
            "Leanback (TV)", "Network", "IP address", "Video decoders", "Uptime"), rows.map { it.first })
        // The Android row carries the API level of the SDK the test runs under.
        assertTrue(rows.toMap().getValue("Android").contains("API 35"))
    }

    @Test
    fun rotatingFrameSwapsAxesOnQuarterTurn() {
        val frame = RotatingFrame(app)
        val child = View(app)
        frame.addView(child)
        frame.degrees = -90
        // Negative angles are normalized: -90 reads back as 270.
        assertEquals(270, frame.degrees)
        frame.measure(MeasureSpec.makeMeasureSpec(1280, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(720, MeasureSpec.EXACTLY))
        frame.layout(0, 0, 1280, 720)
        // On a 1280×720 frame, the child gets swapped axes of 720×1280 and is centred before
        // rotation. Its left is (1280−720)/2 = 280 and its top is (720−1280)/2 = −280.
        assertEquals(listOf(720, 1280, 280, -280), listOf(child.measuredWidth, child.measuredHeight, child.left, child.top))
        assertEquals(270f, child.rotation)
        frame.degrees = 180
        frame.measure(MeasureSpec.makeMeasureSpec(1280, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(720, MeasureSpec.EXACTLY))
        // A half turn keeps the axes, so the width is back to 1280.
        assertEquals(1280, child.measuredWidth)
    }

    @Test
    fun ringLogRotatesPastItsCap() {
        val dir = Files.createTempDirectory("logs").toFile()
        RingLog.init(dir)
        val line = "x".repeat(1000)
        // Each line is a little over 1000 bytes, so the file passes the 524288-byte cap after
        // roughly 510 lines. It rotates twice in 1200 lines and ends well under the cap.
        repeat(1200) { RingLog.i(line) }
        RingLog.e("last", IllegalStateException("why"))
        val log = File(dir, "signage.log")
        // The size check runs before each append, so the rotated file is always just past the cap.
        // The second rotation replaces the first .1 file.
        assertTrue(File(dir, "signage.log.1").length() > RingLog.MAX_BYTES)
        assertTrue(log.length() < RingLog.MAX_BYTES)
        assertTrue(log.readText().contains("IllegalStateException: why"))
        // Exactly two files remain, so rotation never leaves a .2 or any other file behind.
        assertEquals(setOf("signage.log", "signage.log.1"), dir.list()!!.toSet())
    }
}
