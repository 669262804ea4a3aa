package uk.co.belvobex.signage

import java.net.ServerSocket
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uk.co.belvobex.signage.player.PlayerActivity

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    companion object {
        // A port that was free a moment ago: nothing listens there. Set before the app builds
        // the engine, which reads the URL.
        @BeforeClass @JvmStatic fun noBackend() {
            System.setProperty("signage.api", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/")
        }
    }

    @Test
    fun playerStartsEngineAndShowsPairingErrorWithoutBackend() {
        assertTrue(RuntimeEnvironment.getApplication() is SignageApp)
        val activity = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
        assertTrue(await { screenText(activity).let { it.startsWith("No internet connection") || it.startsWith("Server unavailable") } })
    }
}
