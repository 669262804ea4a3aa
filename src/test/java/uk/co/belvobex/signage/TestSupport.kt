package uk.co.belvobex.signage

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.nio.file.Files
import java.time.Duration
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uk.co.belvobex.signage.net.ApiResult
import uk.co.belvobex.signage.net.SignageApi
import uk.co.belvobex.signage.player.PlayerActivity
import uk.co.belvobex.signage.stub.StubBackend
import uk.co.belvobex.signage.sync.SyncEngine

/** Runs the main looper as real time passes, until [ok] holds or the time runs out. */
fun await(timeoutMs: Long = 20_000, ok: () -> Boolean): Boolean {
    val start = System.currentTimeMillis()
    var ran = start
    while (ran - start < timeoutMs) {
        val now = System.currentTimeMillis()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - ran))
        ran = now
        if (ok()) return true
        Thread.sleep(50)
    }
    return false
}

/** The player's visible text (pairing code, status, now playing). */
fun screenText(a: PlayerActivity): String = findText(a.window.decorView).orEmpty()

private fun findText(v: View): String? = when {
    v.visibility != View.VISIBLE -> null
    v is TextView -> v.text.toString()
    v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findText(v.getChildAt(it)) }
    else -> null
}

val app: SignageApp get() = SignageApp.of(RuntimeEnvironment.getApplication())

/** A stub backend on a free port over a copy of the sample content; the app's calls go there. */
fun startStub(): StubBackend {
    val content = Files.createTempDirectory("content").toFile()
    File("stubs/content").copyRecursively(content)
    return StubBackend(content, 0).start().also {
        it.codesPerMinute = 1000
        System.setProperty("signage.api", it.url)
    }
}

/** Pairs a new screen through the app's own API client and hands the token to the engine. */
fun StubBackend.pairEngine(engine: SyncEngine): String {
    val api = SignageApi { null }
    val code = (api.call("request_code") as ApiResult.Ok).body
    val screen = pair(code.getValue("pairing_code").jsonPrimitive.content)!!
    val poll = api.call("poll", mapOf("poll_secret" to JsonPrimitive(code.getValue("poll_secret").jsonPrimitive.content)))
    engine.tokens.token = (poll as ApiResult.Ok).body.getValue("device_token").jsonPrimitive.content
    return screen
}
