// The start command (README): runs the player in Robolectric against the stub backend.
package uk.co.belvobex.signage

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import uk.co.belvobex.signage.player.PlayerActivity
import uk.co.belvobex.signage.stub.StubBackend

/**
 * Starts the app as Android does, with the stub backend on its default port over the sample
 * content. Prints what the screen shows as it changes, pairs the shown code as the operator
 * would, and once two slides (or a whole one-slide playlist) have played writes target/player.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class PlayerRun {
    @Test
    fun run() {
        val stub = StubBackend(File("stubs/content")).start()
        stub.pollIntervalSeconds = 2
        val player = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
        val shown = mutableSetOf<String>()
        var last = ""
        var paired = false
        try {
            await(120_000) {
                val line = listOfNotNull(screenText(player).replace("\n", " | ").ifBlank { null },
                    player.current?.let { "showing ${it.label}" }).joinToString(" | ", "screen: ")
                if (line != last) println(line.also { last = it })
                val code = app.engine.pairing.value?.code
                if (code != null && !paired) {
                    println("operator: pairing code $code")
                    paired = stub.pair(code) != null
                }
                player.current?.let { shown += it.label }
                shown.size >= 2 || (player.queue?.cycles ?: 0) > 0
            }
            val view = player.window.decorView
            val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(shot))
            File("target/player.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: target/player.png")
        } finally {
            stub.stop()
        }
    }
}
