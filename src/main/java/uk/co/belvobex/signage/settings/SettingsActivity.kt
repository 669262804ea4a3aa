/*
 * Gives the operator a PIN-gated screen in a single vertical list that is cleared and refilled in
 * place. showPin and showSettings each start with removeAllViews, and the row, numberField, button
 * and switch helpers append in call order, so the screen's order is the call order. message points
 * at the current screen's first row and is replaced on every redraw. The PIN failure count and
 * lock deadline live in prefs. versionTaps lives in the activity and is never reset.
 */
package uk.co.belvobex.signage.settings

import android.app.Activity
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView

import java.text.DateFormat
import java.util.Date

import uk.co.belvobex.signage.CrashGuard
import uk.co.belvobex.signage.SignageApp
import uk.co.belvobex.signage.dev.DevFlags

/**
 * The operator's screen, opened from the player: the PIN first, then status rows, the hardware
 * report and the operator's buttons. Seven taps on the version row unlock the developer switches.
 */
class SettingsActivity : Activity() {
    private val app get() = SignageApp.of(this)
    private val engine get() = app.engine
    private val prefs get() = engine.prefs
    private lateinit var list: LinearLayout
    private lateinit var message: TextView
    /**
     * This count survives showSettings redraws, so the seven taps can be spread across them.
     */
    private var versionTaps = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        list = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 48, 48, 48)
        }
        setContentView(ScrollView(this).apply { addView(list) })
        showPin()
    }

    private fun showPin() {
        list.removeAllViews()
        // checkPin writes its feedback into this first row.
        message = row(if (locked()) LOCKED else "Enter the operator PIN")
        val pin = numberField("PIN")
        button("OK") { checkPin(pin.text.toString()) }
    }

    /**
     * The deadline is kept in prefs, so reopening the screen doesn't lift the lock.
     */
    private fun locked() = System.currentTimeMillis() < prefs.pinLockedUntil

    /** Five wrong PINs in a row lock the screen for five minutes; a right PIN clears the count. */
    private fun checkPin(pin: String) {
        // The lock is checked first, so even the right PIN is refused while it lasts. An empty
        // entry isn't counted as a failure.
        when {
            locked() -> message.text = LOCKED
            pin.isEmpty() -> message.text = "Enter the PIN"
            prefs.checkPin(pin) -> {
                prefs.pinFailures = 0
                showSettings()
            }
            // With four failures already, the fifth wrong PIN matches here. The count resets to 0
            // and the lock runs 300000 ms from now.
            prefs.pinFailures + 1 >= 5 -> {
                prefs.pinFailures = 0
                prefs.pinLockedUntil = System.currentTimeMillis() + 5 * 60_000L
                message.text = LOCKED
            }
            else -> {
                prefs.pinFailures++
                message.text = "Wrong PIN"
            }
        }
    }

    private fun showSettings() {
        list.removeAllViews()
        message = row("")
        // A stored time of 0 or less shows as "never".
        val last = prefs.lastSyncAt.takeIf { it > 0 }
            ?.let { "${DateFormat.getDateTimeInstance().format(Date(it))}, ${prefs.lastSyncResult}" }
        listOf(
            "Screen name" to (prefs.screenName ?: "not set"),
            "Paired" to if (engine.isPaired) "yes" else "no",
            "Content mode" to engine.mode,
            "Status" to engine.status.value,
            "Last sync" to (last ?: "never"),
            "Last error" to (prefs.lastError ?: "none"),
            "Crashes (10 min)" to CrashGuard.recentCrashes(this).toString(),
            "USB content" to if (app.usb.hasContent()) "imported" else "none",
        ).plus(HardwareInfo.report(this)).forEach { (k, v) -> row("$k: $v") }
        row("App version: 1.0.0").setOnClickListener {
            // Only the seventh tap matters. After the switches are unlocked, further taps do
            // nothing.
            if (++versionTaps >= 7 && !DevFlags.unlocked) {
                DevFlags.unlocked = true
                // The redraw adds the developer switches at the end of the list.
                showSettings()
            }
        }
        if (prefs.pinIsDefault) row("The default PIN is still in use; change it below.")

        button("Sync now") { engine.forceSync() }
        val usb = engine.mode == "usb"
        // The label is picked from the mode at draw time. The redraw after the switch flips it.
        button(if (usb) "Switch to cloud mode" else "Switch to USB mode") {
            prefs.contentMode = if (usb) "cloud" else "usb"
            // The player is told to rebuild, and a sync is started for the new mode.
            engine.notifyContentChanged()
            engine.forceSync()
            showSettings()
        }
        button("Clear USB content") {
            app.usb.clear()
            engine.notifyContentChanged()
            showSettings()
        }
        // finish goes through runOnUiThread, so it runs on the UI thread whatever thread runs the
        // callback.
        if (engine.isPaired) button("Unpair") { engine.unpair { runOnUiThread { finish() } } }
        val newPin = numberField("New PIN (at least 4 digits)")
        button("Change PIN") {
            val pin = newPin.text.toString()
            // Any entry of fewer than four characters, or with a non-digit, is refused and the PIN
            // stays as it was.
            if (pin.length >= 4 && pin.all { it.isDigit() }) {
                prefs.setPin(pin)
                // The redraw comes first because it replaces message with a fresh empty row. Text
                // set before it would be lost.
                showSettings()
                message.text = "PIN changed"
            } else {
                message.text = "A PIN needs at least 4 digits"
            }
        }

        if (DevFlags.unlocked) {
            switch("Developer overlay", DevFlags.showOverlay) { DevFlags.showOverlay = it }
            switch("Simulate offline", DevFlags.simulateOffline) { DevFlags.simulateOffline = it }
            switch("Developer slideshow", DevFlags.simulatePlaylist) {
                // Only the slideshow switch notifies the engine, since it changes what the player
                // loads. The other two flags are read when they are next used.
                DevFlags.simulatePlaylist = it
                engine.notifyContentChanged()
            }
        }
    }

    private fun row(text: String) = TextView(this).apply {
        this.text = text
        textSize = 18f
        list.addView(this)
    }

    private fun numberField(hint: String) = EditText(this).apply {
        this.hint = hint
        // Numeric input with the password variation masks the digits as they are typed.
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        list.addView(this)
    }

    private fun button(text: String, onClick: () -> Unit) = Button(this).apply {
        this.text = text
        setOnClickListener { onClick() }
        list.addView(this)
    }

    private fun switch(text: String, on: Boolean, set: (Boolean) -> Unit) = Switch(this).apply {
        this.text = text
        isChecked = on
        setOnCheckedChangeListener { _, checked -> set(checked) }
        list.addView(this)
    }

    private companion object {
        const val LOCKED = "Locked after five wrong PINs: try again later"
    }
}
