/*
 * Launches the player activity in a new task when the device finishes booting, on the quick-boot
 * power-on action, or when this app's package is replaced.
 */
package uk.co.belvobex.signage.boot

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Settings

import uk.co.belvobex.signage.log.RingLog
import uk.co.belvobex.signage.player.PlayerActivity

/**
 * Starts the player on boot and after the app package has been replaced.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val a = intent.action ?: return
        if (a != Intent.ACTION_BOOT_COMPLETED &&
            a != "android.intent.action.QUICKBOOT_POWERON" &&
            a != Intent.ACTION_MY_PACKAGE_REPLACED
        ) return
        // The overlay permission is only logged here, and the launch is attempted either way.
        val overlayGranted = Settings.canDrawOverlays(context)
        RingLog.i("boot broadcast $a, overlay permission=$overlayGranted")
        // Launch failures are logged and swallowed so the receiver returns normally.
        try {
            context.startActivity(
                Intent(context, PlayerActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: Exception) {
            RingLog.e("could not start player from boot", e)
        }
    }
}
