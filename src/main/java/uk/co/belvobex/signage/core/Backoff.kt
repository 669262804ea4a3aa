/*
 * Doubles the delay for each failed attempt until reset, capped at a maximum.
 */
package uk.co.belvobex.signage.core

/** Exponential backoff with a ceiling. */
class Backoff(
    private val baseMs: Long = 30_000,
    private val maxMs: Long = 15 * 60_000,
) {
    private var attempt = 0

    fun next(): Long {
        // With the defaults: 30 s, 60 s, 120 s, and so on, until 960 s is capped to 900 s.
        val d = (baseMs shl attempt.coerceAtMost(20)).coerceAtMost(maxMs)
        attempt++
        return d
    }

    fun reset() { attempt = 0 }
    val failures: Int get() = attempt
}
