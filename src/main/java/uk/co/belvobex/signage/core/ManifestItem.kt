package uk.co.belvobex.signage.core

import kotlinx.serialization.Serializable

/**
 * One entry of a playback manifest. The media is located by [storagePath] and
 * identified for caching by [cacheKey], built from [sha256] and [sizeBytes].
 * Fields with defaults may be absent from the serialized form.
 */
@Serializable
data class ManifestItem(
    val position: Int = 0,
    val mediaId: String = "",
    val type: String,                 // "video" or another media type
    val mimeType: String? = null,
    val fileName: String = "",
    val storagePath: String,
    val sizeBytes: Long,
    val sha256: String,               // lowercased for cache key
    val width: Int? = null,
    val height: Int? = null,
    val durationMs: Long? = null,
    val playFullVideo: Boolean = false,
    val transition: String = "cut",
) {
    /** `{sha256}-{sizeBytes}`, with the hash lowercased. */
    val cacheKey: String get() = "${sha256.lowercase()}-$sizeBytes"

    /** True when [type] is "video". */
    val isVideo: Boolean get() = type == "video"
}
