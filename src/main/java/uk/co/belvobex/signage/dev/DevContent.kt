/*
 * Builds a test PlaybackQueue from files in the given directory, creating each file only if it is
 * missing and reusing it otherwise. Four solid-colour PNG slides are drawn with Canvas. A text
 * file with a .jpg name is then inserted at index 2, so the play order is slide 1, slide 2, the
 * broken file, slide 3, slide 4.
 */
package uk.co.belvobex.signage.dev

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint

import java.io.File
import java.io.FileOutputStream

import uk.co.belvobex.signage.core.PlaybackQueue

/**
 * Built-in test slideshow. Generates 1280×720 slides with the app's own
 * text, plus one deliberately broken image, and runs them through the same
 * PlaybackQueue the real player uses.
 */
object DevContent {
    fun queue(dir: File): PlaybackQueue {
        dir.mkdirs()
        val colours = listOf(0xFF1E3A8A.toInt(), 0xFF065F46.toInt(),
            0xFF9A3412.toInt(), 0xFF6B21A8.toInt())
        val entries = colours.mapIndexed { i, c ->
            val f = File(dir, "dev-${i + 1}.png")
            // Existing files are kept, so edits to the colours or text only appear once the old
            // PNGs are deleted.
            if (!f.exists()) slide(f, c, "TEST SLIDE ${i + 1}")
            // Entry ids are zero-based ("dev-0") while file names are one-based ("dev-1.png").
            PlaybackQueue.Entry("dev-$i", f.absolutePath, false, 4000, false, f.name)
        }.toMutableList()
        val broken = File(dir, "dev-broken.jpg")
        if (!broken.exists()) broken.writeText("not an image")
        entries.add(2, PlaybackQueue.Entry("dev-broken", broken.absolutePath,
            false, 4000, false, broken.name))
        return PlaybackQueue("dev-simulated", entries, quarantineMs = 30_000)
    }

    private fun slide(f: File, colour: Int, text: String) {
        // RGB_565 uses two bytes per pixel and no alpha, which is enough for opaque slides.
        val bmp = Bitmap.createBitmap(1280, 720, Bitmap.Config.RGB_565)
        val c = Canvas(bmp)
        c.drawColor(colour)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.color = 0xFFFFFFFF.toInt()
        p.textSize = 96f
        p.textAlign = Paint.Align.CENTER
        // With CENTER alignment, x 640 is the horizontal middle of the 1280-wide slide; y is the
        // text baseline.
        c.drawText(text, 640f, 380f, p)
        p.textSize = 36f
        c.drawText("Posso Signage — developer mode", 640f, 460f, p)
        FileOutputStream(f).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Freed only after compress has finished writing the PNG.
        bmp.recycle()
    }
}
