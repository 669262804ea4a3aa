package uk.co.belvobex.signage.core

import kotlinx.serialization.Serializable

/**
 * The complete content bundle: screen config, schedules and playlists in one versioned unit.
 *
 * @property bundleVersion  opaque version of this bundle.
 * @property config         the screen config.
 * @property defaultPlaylistId the playlist to fall back to when no schedule window is active.
 * @property schedules      playout schedule rules.
 * @property playlists      the content sets.
 */
@Serializable
data class Bundle(
    val bundleVersion: String,
    val config: ScreenConfig = ScreenConfig(),
    val defaultPlaylistId: String? = null,
    val schedules: List<ScheduleRule> = emptyList(),
    val playlists: List<Manifest> = emptyList(),
) {
    /** Look up a playlist by id. */
    fun playlist(id: String): Manifest? = playlists.firstOrNull { it.playlistId == id }

    /** Every item across every playlist (for download planning). */
    fun allItems(): List<ManifestItem> = playlists.flatMap { it.items }
}
