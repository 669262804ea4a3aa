/*
 * Tests the USB import path. It covers UsbSafety's name, kind and symlink checks, NaturalSort's
 * order, and app.usb's import. That import swaps in a new set of files, keeps the previous set as
 * a fallback and refuses any import over a byte cap.
 */
package uk.co.belvobex.signage.usb

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.co.belvobex.signage.app
import uk.co.belvobex.signage.core.NaturalSort
import uk.co.belvobex.signage.core.UsbSafety

@RunWith(RobolectricTestRunner::class)
class UsbLibraryTest {
    /**
     * Each file holds its own name as text, so its size is the name's length: big.png is 7 bytes.
     */
    private fun posso(vararg names: String) = Files.createTempDirectory("POSSO").toFile().also { dir ->
        names.forEach { File(dir, it).writeText(it) }
    }

    @Test
    fun unsafeNamesAreRefused() {
        // Refused names: empty, path traversal, hidden, either separator, a drive colon, a double
        // dot, a leading space and a control character. Also refused: a non-media extension, no
        // extension at all, and a 256-character name.
        for (bad in listOf("", "../a.png", ".hidden.png", "a/b.png", "a\\b.png", "c:.png", "a..jpg", " a.png",
                "a\u0001.png", "notes.txt", "noext", "x".repeat(252) + ".png")) {
            assertFalse(bad, UsbSafety.isSafeName(bad))
        }
        // Kind comes from the extension, whatever its case.
        assertEquals(UsbSafety.Kind.VIDEO, UsbSafety.kindOf("Clip.MP4"))
        val dir = posso()
        val outside = File(dir.parentFile, "outside-${dir.name}.png").apply { writeText("x") }
        // A symlink inside the folder that points outside it must neither resolve nor be listed as
        // importable.
        Files.createSymbolicLink(File(dir, "link.png").toPath(), outside.toPath())
        assertNull(UsbSafety.resolveInside(dir, "link.png"))
        assertTrue(UsbSafety.listImportable(dir).isEmpty())
    }

    @Test
    fun naturalSortComparesDigitRunsByValueIgnoringCase() {
        val names = listOf("a10.png", "10.png", "B2.png", "2.png", "a2.png", "b1.png")
        // Digit runs compare as numbers (2 before 10, a2 before a10), and letters compare
        // regardless of case (b1 before B2).
        assertEquals(listOf("2.png", "10.png", "a2.png", "a10.png", "b1.png", "B2.png"), names.sortedWith(NaturalSort))
    }

    @Test
    fun importSwapsKeepsPreviousAndRefusesOverCap() {
        val usb = app.usb
        val first = usb.import(posso("one.png", "notes.txt"))
        assertTrue(first.ok)
        // notes.txt is reported as skipped while one.png still imports.
        assertEquals(listOf("notes.txt"), first.skipped)
        assertTrue(usb.import(posso("two.png", "three.png")).ok)
        // The second import replaces the first, and its queue is in natural order, three before
        // two.
        assertEquals(listOf("three.png", "two.png"), usb.queue()!!.entries.map { it.label })
        // big.png is 7 bytes against a cap of 3, so nothing is copied and the current set stays.
        val big = usb.import(posso("big.png"), maxTotalBytes = 3)
        assertFalse(big.ok)
        assertEquals(0, big.copied)
        assertEquals(listOf("three.png", "two.png"), usb.queue()!!.entries.map { it.label })
        // Emptying the active set makes the queue fall back to the previous import, one.png. Its
        // path under filesDir shows the files were copied off the volume.
        File(app.filesDir, "usb/active").listFiles()!!.forEach { it.delete() }
        assertEquals(listOf("one.png"), usb.queue()!!.entries.map { it.label })
        assertTrue(usb.queue()!!.entries[0].path.startsWith(app.filesDir.path))
        usb.clear()
        assertNull(usb.queue())
    }
}
