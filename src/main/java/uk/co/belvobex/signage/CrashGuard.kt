/*
 * Records each uncaught crash as a timestamp in private preferences, picks a restart delay from
 * how many stamps fall inside the window, schedules an alarm that reopens the player, then ends
 * the process. The handler and recentCrashes share one comma-separated list, and only the handler
 * rewrites it, keeping just the in-window stamps plus the new one.
 */
package uk.co.belvobex.signage

import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Process
import kotlin.system.exitProcess

import uk.co.belvobex.signage.log.RingLog
import uk.co.belvobex.signage.player.PlayerActivity

/**
 * Uncaught-exception handler that relaunches the player with a backoff based on
 * how often it crashed lately. The more crashes within the last 10 minutes, the
 * longer the restart is delayed (up to 15 minutes).
 */
object CrashGuard {
    private const val WINDOW_MS = 10 * 60_000L

    fun install(app: Application) {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            try {
                RingLog.e("FATAL on ${thread.name}", error)
                val prefs = app.getSharedPreferences("crash_guard", Context.MODE_PRIVATE)
                val now = System.currentTimeMillis()
                // Unparseable entries and stamps older than the window are dropped before this
                // crash is appended; e.g. stored stamps from 4 and 8 minutes ago give a size of 3,
                // so the restart waits 60 s.
                val recent = (prefs.getString("times", "") ?: "")
                    .split(',').mapNotNull { it.toLongOrNull() }
                    .filter { now - it < WINDOW_MS } + now
                // commit writes synchronously, so the list is saved before the process is killed
                // below.
                prefs.edit().putString("times", recent.joinToString(",")).commit()
                val delay = when (recent.size) {
                    1, 2 -> 3_000L
                    3 -> 60_000L
                    4 -> 300_000L
                    else -> 900_000L
                }
                scheduleRestart(app, delay)
            } catch (_: Throwable) {
                // never let the crash handler itself throw
            }
            // On the main thread the previous handler is skipped and the process is killed
            // directly.
            if (previous != null && thread.name != "main") previous.uncaughtException(thread, error)
            Process.killProcess(Process.myPid())
            exitProcess(10)
        }
    }

    /** Number of crashes within the last 10 minutes. */
    fun recentCrashes(c: Context): Int {
        val now = System.currentTimeMillis()
        return (c.getSharedPreferences("crash_guard", Context.MODE_PRIVATE)
            .getString("times", "") ?: "")
            .split(',').mapNotNull { it.toLongOrNull() }
            .count { now - it < WINDOW_MS }
    }

    private fun scheduleRestart(c: Context, delayMs: Long) {
        val i = Intent(c, PlayerActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        // The fixed request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a newer
        // alarm replaces an earlier pending one.
        val pi = PendingIntent.getActivity(
            c, 1, i,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        c.getSystemService(AlarmManager::class.java)
            .set(AlarmManager.RTC, System.currentTimeMillis() + delayMs, pi)
    }
}
