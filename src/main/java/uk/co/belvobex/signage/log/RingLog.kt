package uk.co.belvobex.signage.log

import android.util.Log

import java.io.File
import java.time.Instant

/**
 * App log: every line goes to logcat and to `signage.log` in the directory given to [init]. Past
 * [MAX_BYTES] the file becomes `signage.log.1` (replacing the older one), so the logs never take
 * more than about twice the cap.
 */
object RingLog {
    private const val TAG = "Signage"
    const val MAX_BYTES = 512 * 1024L

    private var file: File? = null

    @Synchronized
    fun init(dir: File) {
        dir.mkdirs()
        file = File(dir, "signage.log")
    }

    fun i(msg: String) {
        Log.i(TAG, msg)
        write("I", msg, null)
    }

    fun w(msg: String, t: Throwable? = null) {
        Log.w(TAG, msg, t)
        write("W", msg, t)
    }

    fun e(msg: String, t: Throwable? = null) {
        Log.e(TAG, msg, t)
        write("E", msg, t)
    }

    @Synchronized
    private fun write(level: String, msg: String, t: Throwable?) {
        val f = file ?: return
        try {
            if (f.length() > MAX_BYTES) f.renameTo(File(f.parentFile, "${f.name}.1"))
            val trace = t?.let { "\n" + Log.getStackTraceString(it) } ?: ""
            f.appendText("${Instant.now()} $level $msg$trace\n")
        } catch (_: Exception) {
            // Logging never takes the app down.
        }
    }
}
