package uk.co.belvobex.signage

import android.os.Looper
import android.widget.TextView
import java.net.ServerSocket
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uk.co.belvobex.signage.player.PlayerActivity

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun playerStartsEngineAndShowsPairingErrorWithoutBackend() {
        // A port that was free a moment ago: nothing listens there.
        val port = ServerSocket(0).use { it.localPort }
        System.setProperty("signage.api", "http://127.0.0.1:$port/")
        assertTrue(RuntimeEnvironment.getApplication() is SignageApp)
        val activity = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
        val shown = waitForText(activity) { it.startsWith("No internet connection") || it.startsWith("Server unavailable") }
        assertTrue(shown)
    }
}

/** Idles the main looper while real time passes until the player's text matches. */
fun waitForText(a: PlayerActivity, timeoutMs: Long = 20_000, ok: (String) -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (screenText(a)?.let(ok) == true) return true
        Thread.sleep(50)
    }
    return false
}

fun screenText(a: PlayerActivity): String? = findText(a.window.decorView)

private fun findText(v: android.view.View): String? = when (v) {
    is TextView -> v.text.toString()
    is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findText(v.getChildAt(it)) }
    else -> null
}
