package uk.co.belvobex.signage

import java.net.ServerSocket
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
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
        assertTrue(await { screenText(activity).let { it.startsWith("No internet connection") || it.startsWith("Server unavailable") } })
    }
}
