/*
 * Checks the boot receiver and the crash handler. Boot-style broadcasts start PlayerActivity, and
 * other actions start nothing. Each crash schedules an AlarmManager restart of the player, the
 * delay grows with the number of recent crashes, and the crashes are counted.
 */
package uk.co.belvobex.signage.boot

import android.app.AlarmManager
import android.content.Intent
import android.os.Looper
import java.security.Permission
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uk.co.belvobex.signage.CrashGuard
import uk.co.belvobex.signage.app
import uk.co.belvobex.signage.player.PlayerActivity

@RunWith(RobolectricTestRunner::class)
class BootAndCrashTest {
    @Test
    fun bootBroadcastsStartPlayerAndOthersDoNot() {
        // The shadow records started activities. nextStartedActivity removes each one as it is
        // read, so every check sees only what the last broadcast started.
        val shadow = shadowOf(app)
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, "android.intent.action.QUICKBOOT_POWERON",
                Intent.ACTION_MY_PACKAGE_REPLACED)) {
            app.sendBroadcast(Intent(action).setPackage(app.packageName))
            // Idling the main looper delivers the broadcast before the check.
            shadowOf(Looper.getMainLooper()).idle()
            // The action is the failure message, so a failing case names the broadcast.
            assertEquals(action, PlayerActivity::class.java.name, shadow.nextStartedActivity?.component?.className)
        }
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON).setPackage(app.packageName))
        // The receiver is called directly here as well, so it's tested even where no broadcast
        // would reach it.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_POWER_CONNECTED))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadow.nextStartedActivity)
    }

    /** Runs the installed crash handler with System.exit refused, as the process would die there. */
    private fun crash() {
        val guard = Thread.getDefaultUncaughtExceptionHandler()!!
        // The security manager allows everything except exit, which it turns into an exception.
        // The handler then returns to the test instead of ending the JVM.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        try {
            guard.uncaughtException(Thread(null, {}, "main"), IllegalStateException("boom"))
        } catch (_: SecurityException) {
        } finally {
            // Cleared in finally, so a failing crash run can't leave exit blocked for later tests.
            System.setSecurityManager(null)
        }
    }

    @Test
    fun crashesScheduleRestartWithGrowingDelay() {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        crash()
        var alarm = alarms.nextScheduledAlarm!!
        // The first crash schedules the restart 2 to 3 s ahead.
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() in 2_000..3_000)
        assertEquals(PlayerActivity::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
        crash()
        crash()
        alarm = alarms.nextScheduledAlarm!!
        // By the third crash the delay has grown to about a minute, and all three count as recent.
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() in 59_000..60_000)
        assertEquals(3, CrashGuard.recentCrashes(app))
    }
}
