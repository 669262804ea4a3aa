/*
 * Holds one screen's display and polling settings as a serializable value; any field absent from
 * decoded input takes the default shown.
 */
package uk.co.belvobex.signage.core

import kotlinx.serialization.Serializable

/**
 * Both interval fields are whole seconds, and nullable fields stay null when absent.
 */
@Serializable
data class ScreenConfig(
    val screenId: String? = null,
    val screenName: String? = null,
    val orientation: String = "landscape",
    val resolution: Resolution? = null,
    val timezone: String? = null,
    val contentMode: String = "cloud",
    val heartbeatIntervalSeconds: Int = 60,
    val manifestCheckIntervalSeconds: Int = 120,
)
