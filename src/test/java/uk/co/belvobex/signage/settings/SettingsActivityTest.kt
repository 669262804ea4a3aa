/*
 * Drives the settings screen end to end. A long press on the player opens it, and the PIN gate
 * counts failures and locks. The unlocked screen's actions (developer unlock, mode switches and
 * unpair) are then checked against the engine, the player and the stub backend. Views are found by
 * walking the decor view and matching TextView text, so the test depends on the exact labels
 * shown.
 */
package uk.co.belvobex.signage.settings

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uk.co.belvobex.signage.app
import uk.co.belvobex.signage.await
import uk.co.belvobex.signage.dev.DevFlags
import uk.co.belvobex.signage.pairEngine
import uk.co.belvobex.signage.player.PlayerActivity
import uk.co.belvobex.signage.screenText
import uk.co.belvobex.signage.startStub
import uk.co.belvobex.signage.stub.StubBackend

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    companion object {
        /**
         * One stub serves the whole class; it is started before the first test and stopped after
         * the last.
         */
        lateinit var stub: StubBackend

        @BeforeClass @JvmStatic fun up() { stub = startStub() }
        @AfterClass @JvmStatic fun down() = stub.stop()
    }

    /**
     * The test unlocks developer options and turns on the slideshow, so both flags are cleared
     * after each test.
     */
    @After
    fun flagsOff() {
        DevFlags.unlocked = false
        DevFlags.simulatePlaylist = false
    }

    /**
     * Flattens the view tree depth first, each parent before its children.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun Activity.texts() = views(window.decorView).filterIsInstance<TextView>()
    /**
     * Matches the text exactly; first throws when no such view is shown, which fails the test.
     */
    private fun Activity.tap(text: String) = texts().first { it.text == text }.performClick()
    /**
     * Matches a prefix, so status lines with changing values can be checked by their label alone.
     */
    private fun Activity.shows(text: String) = texts().any { it.text.startsWith(text) }
    private fun Activity.enterPin(pin: String) {
        texts().filterIsInstance<EditText>().first().setText(pin)
        tap("OK")
    }

    @Test
    fun longPressOpensPinGuardedSettingsThatReachTheEngine() {
        val engine = app.engine
        stub.pairEngine(engine)
        val player = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
        // Long-pressing the player's root view is expected to be consumed and to start
        // SettingsActivity. Robolectric only records started activities, so the recorded intent is
        // launched by hand.
        assertTrue(player.findViewById<ViewGroup>(android.R.id.content).getChildAt(0).performLongClick())
        val intent = shadowOf(player).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, intent.component!!.className)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()

        // An empty PIN only prompts and is not counted: the next wrong PIN brings pinFailures to
        // 1.
        settings.enterPin("")
        assertTrue(settings.shows("Enter the PIN"))
        settings.enterPin("1111")
        assertEquals(1, engine.prefs.pinFailures)
        // The fifth wrong PIN resets the counter to 0 and sets a lock time in the future.
        repeat(4) { settings.enterPin("1111") }
        assertEquals(0, engine.prefs.pinFailures)
        assertTrue(engine.prefs.pinLockedUntil > System.currentTimeMillis())
        // While locked, even the accepted PIN is refused.
        settings.enterPin("2468")
        assertTrue(settings.shows("Locked after five wrong PINs"))
        // Clearing the lock lets the accepted PIN through to the status lines.
        engine.prefs.pinLockedUntil = 0
        settings.enterPin("2468")
        assertTrue(settings.shows("Paired: yes") && settings.shows("RAM: ") && settings.shows("The default PIN"))

        // Six taps on the version line don't unlock developer options; the seventh does.
        repeat(6) { settings.tap("App version: 1.0.0") }
        assertFalse(settings.shows("Developer slideshow"))
        settings.tap("App version: 1.0.0")
        settings.tap("Developer slideshow")
        assertTrue(await { player.current?.label == "dev-1.png" })

        // Each mode switch is expected to bump contentEpoch once, so USB then cloud adds 2.
        val epoch = engine.contentEpoch.value
        settings.tap("Switch to USB mode")
        assertEquals("usb", engine.prefs.contentMode)
        settings.tap("Switch to cloud mode")
        assertEquals(epoch + 2, engine.contentEpoch.value)

        // Unpair should close settings, call the stub's unpair action and bring the pairing code
        // back on the player. The screen text serves as the failure message.
        settings.tap("Unpair")
        assertTrue(await { settings.isFinishing })
        assertTrue(stub.calls.contains("unpair"))
        assertTrue(screenText(player), await { screenText(player).startsWith("Pairing code") })
    }
}
