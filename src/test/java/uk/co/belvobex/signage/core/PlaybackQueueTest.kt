/*
 * Unit tests of PlaybackQueue driven by a hand-set clock. They cover the order entries come out
 * in, when the wrap callback and the cycle count advance, how long a bad entry is skipped, and how
 * fromManifest orders items and fills defaults. They also cover Backoff's delays.
 */
package uk.co.belvobex.signage.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PlaybackQueueTest {
    private var now = 0L
    /**
     * The clock lambda reads now, so tests move time by assigning it. JUnit builds a fresh
     * instance, and so a fresh queue, for each test.
     */
    private val queue = PlaybackQueue("p", listOf("a", "b").map { PlaybackQueue.Entry(it, "/$it", false, 10, false, it) },
        { now }, quarantineMs = 1_000)

    @Test
    fun cyclesCountOnWrap() {
        var cycles = 0
        // The callback runs on wrapping back to the start, not on the first pass: calls 3 and 5
        // each return a after b, giving 2.
        assertEquals(listOf("a", "b", "a", "b", "a"), (1..5).map { queue.next { cycles++ }!!.key })
        assertEquals(2, cycles)
        assertEquals(2, queue.cycles)
    }

    @Test
    fun quarantineSkipsUntilExpiryAndAllBadGivesNull() {
        queue.markBad(queue.next()!!)
        assertEquals(listOf("b", "b"), (1..2).map { queue.next()!!.key })
        now = 1_000
        // Quarantine ends at exactly quarantineMs: a was marked at 0 and returns once now reaches
        // 1_000.
        assertEquals("a", queue.next()!!.key)
        queue.entries.forEach(queue::markBad)
        assertTrue(queue.allBad())
        assertNull(queue.next())
    }

    @Test
    fun fromManifestOrdersByPositionWithDefaults() {
        val m = Manifest(1, "p", version = 1, items = listOf(
            item("second.png", "x".toByteArray(), 2).copy(durationMs = null),
            item("first.mp4", "y".toByteArray(), 1).copy(type = "video", playFullVideo = true)))
        val q = PlaybackQueue.fromManifest(m) { "/cache/${it.fileName}" }
        assertEquals(listOf("first.mp4", "second.png"), q.entries.map { it.label })
        assertTrue(q.entries[0].playFull)
        // The second item's durationMs is null and is expected to get the 10_000 ms default.
        assertEquals(10_000L, q.entries[1].durationMs)
    }

    @Test
    fun backoffDoublesToCeilingAndResets() {
        val b = Backoff()
        // 30 s doubles on each call up to the 900 s ceiling. After 480 s, doubling would give 960
        // s, so it is held at 900 s.
        assertEquals(listOf(30_000L, 60_000L, 120_000L, 240_000L, 480_000L, 900_000L, 900_000L), (1..7).map { b.next() })
        b.reset()
        assertEquals(30_000L, b.next())
    }
}
