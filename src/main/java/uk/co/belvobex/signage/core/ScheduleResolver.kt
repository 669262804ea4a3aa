package uk.co.belvobex.signage.core

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Decides which playlist should be playing right now, given a [Bundle]
 * and a wall-clock time in the bundle's timezone.
 *
 * Resolution order:
 *   1. Find all schedule rules active at [now] (timezone-aware).
 *   2. Highest priority wins; ties broken by most-recent [startDate],
 *      then by rule id.
 *   3. If no rule matches → [Bundle.defaultPlaylistId].
 *   4. If that is missing/not playable → previous good playlist.
 *   5. If that is missing → first playable of the default and the
 *      bundle's playlists.
 *   6. If nothing — return a [Decision] with [Reason.NOTHING].
 *
 * Rules MUST NOT throw: malformed dates are ignored, malformed times
 * fall back to "no match for that rule".
 */
object ScheduleResolver {

    data class Decision(
        val playlistId: String?,
        /** Which rule chose this, or null when default/last-good was used. */
        val ruleId: String?,
        val reason: Reason,
    )

    enum class Reason { RULE, DEFAULT, LAST_GOOD, ANY_CACHED, NOTHING }

    /** Wall-clock time in the given timezone, returning a [LocalDateTime]. */
    fun localNow(timezone: String?, instant: Instant = Instant.now()): LocalDateTime {
        val zone = try {
            if (timezone.isNullOrBlank()) ZoneId.systemDefault() else ZoneId.of(timezone)
        } catch (_: Exception) {
            // An unknown zone id makes ZoneId.of throw, so the system zone is used instead.
            ZoneId.systemDefault()
        }
        return ZonedDateTime.ofInstant(instant, zone).toLocalDateTime()
    }

    /**
     * Evaluate a single rule against a local date-time.
     * - `allDay = true` ignores times; matching by [startDate..endDate] +
     *   optional [daysOfWeek].
     * - `allDay = false` requires [startTime..endTime] containment.
     *   Handles overnight windows (start > end) by wrapping over midnight.
     */
    fun isActive(rule: ScheduleRule, now: LocalDateTime): Boolean {
        val day = now.toLocalDate()
        if (rule.allDay) {
            return dayMatches(rule, day)
        }
        // An unparseable time makes a timed rule never match.
        val start = parseTime(rule.startTime) ?: return false
        val end = parseTime(rule.endTime) ?: return false
        val nowTime = now.toLocalTime()
        return when {
            // Normal window e.g. 09:00 → 17:00
            start < end -> dayMatches(rule, day) && nowTime >= start && nowTime < end
            // Overnight window e.g. 22:00 → 06:00 (wraps midnight)
            start > end -> when {
                nowTime >= start -> dayMatches(rule, day)
                // After midnight an overnight window belongs to the previous day's rule, so dates
                // and weekdays are checked against yesterday. A 22:00→06:00 Friday-only rule is
                // therefore still active at 03:00 on Saturday.
                nowTime < end -> dayMatches(rule, day.minusDays(1))
                else -> false
            }
            else -> false // start == end — ambiguous, treat as no window
        }
    }

    fun dayMatches(rule: ScheduleRule, day: LocalDate): Boolean {
        val startD = parseDate(rule.startDate)
        // A null or unparseable bound leaves that side open; both bounds are inclusive.
        if (startD != null && day < startD) return false
        val endD = parseDate(rule.endDate)
        if (endD != null && day > endD) return false
        val days = rule.daysOfWeek
        // A null or empty list means every weekday.
        if (!days.isNullOrEmpty()) {
            val dow = day.dayOfWeek.value // Mon=1..Sun=7
            if (dow !in days) return false
        }
        return true
    }

    /**
     * Decide which playlist should be playing right now.
     *
     * @param isPlayable caller-supplied check whether a playlist can be played.
     * @param lastGoodPlaylistId the last playlist we successfully played;
     *   used as the fallback before any other playable playlist.
     */
    fun decide(
        bundle: Bundle?,
        now: LocalDateTime,
        isPlayable: (String) -> Boolean,
        lastGoodPlaylistId: String?,
    ): Decision {
        if (bundle != null) {
            val active = bundle.schedules
                .filter { isActive(it, now) }
                .sortedWith(
                    compareByDescending<ScheduleRule> { it.priority }
                        .thenByDescending { parseDate(it.startDate) ?: LocalDate.MIN }
                        .thenBy { it.id },
                )
                .firstOrNull()
            // When a rule matches, its playlist is the only one tried here; the default is reached
            // only through the ANY_CACHED step.
            val pick = active?.playlistId ?: bundle.defaultPlaylistId
            if (pick != null && isPlayable(pick)) {
                return Decision(pick, active?.id, if (active != null) Reason.RULE else Reason.DEFAULT)
            }
        }
        if (lastGoodPlaylistId != null && isPlayable(lastGoodPlaylistId)) {
            return Decision(lastGoodPlaylistId, null, Reason.LAST_GOOD)
        }
        val anyCached = bundle
            ?.let { b ->
                // Deterministic fallback order — default first, then declared order
                val ordered = listOfNotNull(b.defaultPlaylistId) +
                    b.playlists.map { it.playlistId }
                ordered.firstOrNull { isPlayable(it) }
            }
        if (anyCached != null) return Decision(anyCached, null, Reason.ANY_CACHED)
        return Decision(null, null, Reason.NOTHING)
    }

    private fun parseTime(s: String?): LocalTime? =
        try { if (s == null) null else LocalTime.parse(s) } catch (_: Exception) { null }

    internal fun parseDate(s: String?): LocalDate? = try {
        // Only the first 10 characters are parsed, so an ISO date followed by a time part still
        // yields its yyyy-MM-dd date.
        if (s == null) null else LocalDate.parse(s.take(10))
    } catch (_: Exception) { null }
}
