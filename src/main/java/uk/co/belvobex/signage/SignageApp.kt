/*
 * Builds the app-wide sync engine and USB library once per process, after logging and the crash
 * handler are set up, and exposes the app through of().
 */
package uk.co.belvobex.signage

import android.app.Application
import android.content.Context

import java.io.File

import uk.co.belvobex.signage.core.BundleStore
import uk.co.belvobex.signage.data.Prefs
import uk.co.belvobex.signage.data.TokenStore
import uk.co.belvobex.signage.log.RingLog
import uk.co.belvobex.signage.sync.SyncEngine
import uk.co.belvobex.signage.usb.UsbLibrary

/** Process-wide singletons. */
class SignageApp : Application() {

    lateinit var engine: SyncEngine
        private set

    /** Plugged-in USB/SD library. */
    lateinit var usb: UsbLibrary
        private set

    override fun onCreate() {
        super.onCreate()
        // Logging starts first because the crash handler installed next writes through RingLog.
        RingLog.init(File(filesDir, "logs"))
        CrashGuard.install(this)

        val prefs = Prefs(this)
        engine = SyncEngine(
            this,
            BundleStore(SyncEngine.cloudRoot(this)),
            TokenStore(this),
            prefs,
        )
        usb = UsbLibrary(this)
        RingLog.i("app start v1.0.0, paired=${engine.isPaired}, mode=${prefs.contentMode}")
    }

    companion object {
        /**
         * Casts the application context, so it works from any Context but throws
         * ClassCastException when the application object is not a SignageApp.
         */
        fun of(c: Context): SignageApp = c.applicationContext as SignageApp
    }
}
