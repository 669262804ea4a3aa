package uk.co.belvobex.signage.core

import kotlinx.serialization.Serializable

// --- The poll response, wire form ----------------------------------------------------

/**
 * The sync worker's poll result, the deserialized form of the backend's bundle response.
 *
 * The [config] block is optional. The field stays nullable so `Json` tolerates its
 * absence, and [ManifestResponse.toBundle] falls back to a default [ScreenConfig].
 */
@Serializable
data class ManifestResponse(
    val changed: Boolean,
    val bundleVersion: String,
    val config: ScreenConfig? = null,
    val defaultPlaylistId: String? = null,
    val schedules: List<ScheduleRule> = emptyList(),
    val playlists: List<Manifest> = emptyList(),
    val mediaUrls: Map<String, SignedUrl> = emptyMap(),
) {
    /**
     * Only the stored parts carry over: changed and mediaUrls are dropped, so a caller needing the
     * signed URLs must read them from this response.
     */
    fun toBundle(): Bundle = Bundle(
        bundleVersion = bundleVersion,
        config = config ?: ScreenConfig(),
        defaultPlaylistId = defaultPlaylistId,
        schedules = schedules,
        playlists = playlists,
    )
}
