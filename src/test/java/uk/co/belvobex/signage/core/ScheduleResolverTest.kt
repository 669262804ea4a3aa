/*
 * Tests ScheduleResolver's choice of playlist at a fixed Friday noon. It checks which active rule
 * wins, when time and date windows count as active, and the fallback chain reported in
 * Decision.reason. The bundle helper offers playlists default, a, b and c, all empty, so only the
 * rules, the predicate and the fallback id passed to decide change the outcome.
 */
package uk.co.belvobex.signage.core

import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import uk.co.belvobex.signage.core.ScheduleResolver.Reason

class ScheduleResolverTest {
    private val noon = LocalDateTime.of(2026, 12, 18, 12, 0)   // a Friday

    private fun bundle(vararg rules: ScheduleRule) = Bundle("v", defaultPlaylistId = "default", schedules = rules.toList(),
        playlists = listOf("default", "a", "b", "c").map { Manifest(1, it, version = 1) })

    @Test
    fun highestPriorityThenLatestStartThenId() {
        val b = bundle(
            ScheduleRule("low", playlistId = "a", allDay = true, priority = 1),
            ScheduleRule("z", playlistId = "b", allDay = true, priority = 5, startDate = "2026-01-01"),
            ScheduleRule("y", playlistId = "c", allDay = true, priority = 5, startDate = "2026-01-01"),
            ScheduleRule("old", playlistId = "a", allDay = true, priority = 5, startDate = "2025-01-01"),
        )
        // Priority 5 beats 1. Among the three rules at 5, the 2026 start beats the 2025 one. y and
        // z tie on that, and y, the smaller id, wins, which gives playlist c.
        assertEquals(ScheduleResolver.Decision("c", "y", Reason.RULE), ScheduleResolver.decide(b, noon, { true }, null))
    }

    @Test
    fun overnightWindowBelongsToThePreviousDay() {
        // The window crosses midnight, so its early hours belong to the day it starts; here day 5
        // is Friday.
        val fridayNight = ScheduleRule("n", playlistId = "a", startTime = "22:00", endTime = "06:00", daysOfWeek = listOf(5))
        assertTrue(ScheduleResolver.isActive(fridayNight, noon.withHour(23)))
        // Saturday 03:00 is still inside Friday's window. Saturday 23:00 opens a Saturday window,
        // and the rule doesn't list Saturday.
        assertTrue(ScheduleResolver.isActive(fridayNight, noon.plusDays(1).withHour(3)))
        assertFalse(ScheduleResolver.isActive(fridayNight, noon.plusDays(1).withHour(23)))
        // Friday 03:00 belongs to Thursday's window, which the rule doesn't list.
        assertFalse(ScheduleResolver.isActive(fridayNight, noon.withHour(3)))
        // An end time that doesn't parse makes the rule inactive rather than throwing.
        assertFalse(ScheduleResolver.isActive(fridayNight.copy(endTime = "bad"), noon.withHour(23)))
        val dated = ScheduleRule("d", playlistId = "a", allDay = true, startDate = "2026-12-19", endDate = "2026-12-31")
        // The day before startDate is out. plusDays(13) lands on endDate itself, which counts as
        // in.
        assertFalse(ScheduleResolver.isActive(dated, noon))
        assertTrue(ScheduleResolver.isActive(dated, noon.plusDays(13)))
    }

    @Test
    fun fallbacksFromDefaultToNothing() {
        val b = bundle(ScheduleRule("r", playlistId = "a", allDay = true))
        assertEquals(Reason.DEFAULT, ScheduleResolver.decide(bundle(), noon, { true }, null).reason)
        // The rule is active, but its playlist a fails the predicate. The fallback id b is taken
        // ahead of default, even though default passes too.
        assertEquals(ScheduleResolver.Decision("b", null, Reason.LAST_GOOD),
            ScheduleResolver.decide(b, noon, { it != "a" }, "b"))
        // With the fallback id failing, default is still reached, but only through the scan of
        // passing playlists, so the reason is ANY_CACHED.
        assertEquals(ScheduleResolver.Decision("default", null, Reason.ANY_CACHED),
            ScheduleResolver.decide(b, noon, { it == "default" }, "gone"))
        // With no fallback id and only c passing, c is chosen and default is passed over.
        assertEquals(ScheduleResolver.Decision("c", null, Reason.ANY_CACHED),
            ScheduleResolver.decide(b, noon, { it == "c" }, null))
        // A null bundle yields NOTHING.
        assertEquals(Reason.NOTHING, ScheduleResolver.decide(null, noon, { true }, null).reason)
    }
}
