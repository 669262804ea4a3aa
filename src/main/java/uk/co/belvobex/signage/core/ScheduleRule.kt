/*
 * Holds one serializable scheduling rule that links a playlist to optional date, weekday and time
 * bounds plus a priority.
 */
package uk.co.belvobex.signage.core

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be missing from decoded input and then take those defaults; id and
 * playlistId must be present.
 */
@Serializable
data class ScheduleRule(
    val id: String,
    val name: String? = null,
    val playlistId: String,
    val startDate: String? = null,
    val endDate: String? = null,
    val daysOfWeek: List<Int>? = null,
    val allDay: Boolean = false,
    val startTime: String? = null,
    val endTime: String? = null,
    val priority: Int = 0
)
