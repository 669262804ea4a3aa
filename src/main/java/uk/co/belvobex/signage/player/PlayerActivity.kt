/*
 * Plays content full screen and keeps it in step with the sync engine. Each contentEpoch emission
 * calls rebuild, which loads a queue on the IO dispatcher and then starts showNext. showNext pulls
 * one entry at a time. An image advances on a timer; a video advances on completion or on a timer.
 * A failed entry is quarantined and skipped. The advance and retry runnables share one main-thread
 * handler, and every step removes its pending runnable first, so only one advance or rebuild is
 * ever queued. Pairing and status emissions only repaint the overlay text.
 */
package uk.co.belvobex.signage.player

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import uk.co.belvobex.signage.SignageApp
import uk.co.belvobex.signage.core.Manifest
import uk.co.belvobex.signage.core.PlaybackQueue
import uk.co.belvobex.signage.core.ScheduleResolver
import uk.co.belvobex.signage.dev.DevContent
import uk.co.belvobex.signage.dev.DevFlags
import uk.co.belvobex.signage.log.RingLog
import uk.co.belvobex.signage.settings.SettingsActivity

/**
 * Full-screen player: starts the sync engine, shows the pairing code while unpaired, and plays
 * the dev slideshow, the USB library or the cloud playlist that the schedule picks.
 */
class PlayerActivity : Activity() {
    private val app get() = SignageApp.of(this)
    private val engine get() = app.engine
    /**
     * Coroutines here run on the main thread. onDestroy cancels them all.
     */
    private val scope = MainScope()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * These are fixed instances so that removeCallbacks can find and cancel the exact runnable
     * that was posted.
     */
    private val advance = Runnable { showNext() }
    private val retry = Runnable { rebuild() }
    /**
     * Cancelling the previous build means a slower, older load can't resume after withContext and
     * overwrite a newer queue.
     */
    private var buildJob: Job? = null

    private lateinit var frame: RotatingFrame
    private lateinit var image: ImageView
    private lateinit var video: VideoView
    private lateinit var status: TextView

    /** The queue being played, and the entry on screen (null when nothing plays). */
    var queue: PlaybackQueue? = null
        private set
    var current: PlaybackQueue.Entry? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        frame = RotatingFrame(this).apply { setBackgroundColor(Color.BLACK) }
        image = ImageView(this).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        video = VideoView(this)
        status = TextView(this).apply {
            gravity = Gravity.CENTER
            textSize = 32f
            setTextColor(Color.WHITE)
            setBackgroundColor(0xCC000000.toInt())
        }
        frame.addView(image)
        // The status text is added after the media views, so it sits over them.
        frame.addView(video)
        frame.addView(status)
        setContentView(frame)
        frame.setOnLongClickListener { openSettings(); true }

        engine.start()
        // Every content change rebuilds the queue. Pairing and status changes only redraw the
        // text.
        scope.launch { engine.contentEpoch.collect { rebuild() } }
        scope.launch { engine.pairing.collect { render() } }
        scope.launch { engine.status.collect { render() } }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode != KeyEvent.KEYCODE_MENU) return super.onKeyDown(keyCode, event)
        openSettings()
        return true
    }

    private fun openSettings() = startActivity(Intent(this, SettingsActivity::class.java))

    override fun onDestroy() {
        // The scope is cancelled first so that no coroutine posts new work while the handler is
        // being emptied of advance and retry.
        scope.cancel()
        handler.removeCallbacksAndMessages(null)
        video.stopPlayback()
        super.onDestroy()
    }

    /** Builds the queue for the current mode off the main thread, then plays it. */
    private fun rebuild() {
        // A pending 60 s retry is dropped because this rebuild replaces it.
        handler.removeCallbacks(retry)
        buildJob?.cancel()
        buildJob = scope.launch {
            val (q, portrait) = withContext(Dispatchers.IO) {
                load() to (engine.store.active()?.config?.orientation == "portrait")
            }
            // Portrait turns the frame a quarter turn (90); anything else, including no active
            // bundle, leaves it at 0.
            frame.degrees = if (portrait) 90 else 0
            queue = q
            showNext()
        }
    }

    private fun load(): PlaybackQueue? {
        // Cleared first, so the dev and USB branches leave them null. onCycle relies on that to
        // report only cloud playlists.
        engine.nowPlayingPlaylistId = null
        engine.nowPlayingVersion = null
        // The developer slideshow wins over both the USB and the cloud modes.
        if (DevFlags.simulatePlaylist) return DevContent.queue(File(cacheDir, "dev"))
        if (engine.mode == "usb") {
            // Only the first folder found is imported, and its result message is logged before the
            // queue is read.
            app.usb.findPossoFolders().firstOrNull()?.let { RingLog.i(app.usb.import(it).message) }
            return app.usb.queue()
        }
        // No pick from the schedule gives a null queue. showNext then shows nothing and retries in
        // 60 s.
        val m = decide() ?: return null
        engine.nowPlayingPlaylistId = m.playlistId
        engine.nowPlayingVersion = m.version
        return PlaybackQueue.fromManifest(m) { engine.store.mediaFile(it).absolutePath }
    }

    /** The playlist that the schedule picks, from the active bundle or else the previous one. */
    private fun decide(): Manifest? {
        val store = engine.store
        val active = store.active()
        val previous = store.previous()
        // A playlist counts as playable if either the active or the previous bundle can play it.
        // The last good playlist id is passed along with the current local time, which uses the
        // active bundle's timezone.
        val d = ScheduleResolver.decide(
            active,
            ScheduleResolver.localNow(active?.config?.timezone),
            { store.isPlayable(active, it) || store.isPlayable(previous, it) },
            engine.prefs.lastGoodPlaylistId,
        )
        val id = d.playlistId ?: return null
        // The manifest comes from the active bundle when it can play the id, and otherwise from
        // the previous one.
        return if (store.isPlayable(active, id)) active?.playlist(id) else previous?.playlist(id)
    }

    private fun showNext() {
        // Removing the timer first stops a video completion and its duration timer from both
        // advancing.
        handler.removeCallbacks(advance)
        video.stopPlayback()
        val e = queue?.next { onCycle() }
        current = e
        when {
            // With no queue or no entry, both views are hidden and a rebuild is retried a minute
            // later.
            e == null -> {
                image.setImageDrawable(null)
                image.visibility = View.GONE
                video.visibility = View.GONE
                handler.postDelayed(retry, 60_000)
            }
            e.isVideo -> playVideo(e)
            else -> showImage(e)
        }
        render()
    }

    private fun showImage(e: PlaybackQueue.Entry) {
        // A file that doesn't decode goes to fail instead of being shown.
        val bmp = BitmapFactory.decodeFile(e.path) ?: return fail(e)
        video.visibility = View.GONE
        image.setImageBitmap(bmp)
        image.visibility = View.VISIBLE
        handler.postDelayed(advance, e.durationMs)
    }

    private fun playVideo(e: PlaybackQueue.Entry) {
        image.visibility = View.GONE
        video.visibility = View.VISIBLE
        // Returning true marks the error as handled, so VideoView shows no dialog of its own.
        video.setOnErrorListener { _, _, _ -> fail(e); true }
        video.setOnCompletionListener { showNext() }
        // The timer starts only once playback starts, so durationMs counts playing time. For a
        // play-full entry, the completion listener alone advances.
        video.setOnPreparedListener {
            it.start()
            if (!e.playFull) handler.postDelayed(advance, e.durationMs)
        }
        video.setVideoPath(e.path)
    }

    /** An item that can't be shown is quarantined, reported and skipped. */
    private fun fail(e: PlaybackQueue.Entry) {
        queue?.markBad(e)
        engine.reportError("cannot play ${e.label}")
        // Posting instead of calling showNext defers the advance until the current callback
        // returns. This avoids showNext re-entering itself through a run of bad entries.
        handler.post(advance)
    }

    /**
     * Runs from the callback handed to the queue's next. It records the playlist as last good,
     * then asks the schedule again off the main thread. The queue is rebuilt only when the pick
     * has changed, including when there is now no pick.
     */
    private fun onCycle() {
        engine.onCycleComplete()
        // Only a cloud playlist is reported as playing; dev and USB queues leave it null.
        val playing = engine.nowPlayingPlaylistId ?: return
        engine.prefs.lastGoodPlaylistId = playing
        scope.launch {
            val next = withContext(Dispatchers.IO) { decide() }?.playlistId
            if (next != playing) rebuild()
        }
    }

    /** The text over the content: pairing, status when nothing plays, or the developer overlay. */
    private fun render() {
        // The first matching case wins: a pairing code, then a pairing message, then "Nothing to
        // play" with the status, and otherwise the bare status.
        val p = engine.pairing.value
        val e = current
        val head = when {
            p?.code != null -> (if (p.afterRevoke) "This screen was disconnected.\n" else "") +
                "Pairing code: ${p.code}\nEnter this code in the dashboard to pair the screen."
            p?.message != null -> p.message
            e == null -> "Nothing to play\n${engine.status.value}"
            else -> engine.status.value
        }
        status.text = if (e != null && DevFlags.showOverlay) "$head\nNow playing: ${e.label}" else head
        // The text is hidden only while content plays with no pairing state and the overlay is
        // off. With p null, an entry playing and no overlay, it is GONE.
        status.visibility = if (p != null || e == null || DevFlags.showOverlay) View.VISIBLE else View.GONE
    }
}
