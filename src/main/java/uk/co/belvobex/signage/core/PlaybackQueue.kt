package uk.co.belvobex.signage.core

/**
 * Play-order policy of the player, written as plain Kotlin without platform
 * dependencies.
 *
 * Given an active [Manifest] plus a function that maps a [ManifestItem] to its local
 * cache path, it produces the next entry to play, skipping anything recently reported
 * "bad" (quarantined for [quarantineMs]) so a single corrupt item can't wedge the loop.
 * If every entry is quarantined, [next] returns null.
 */
class PlaybackQueue(
    /** id of the manifest this queue plays. */
    val sourceId: String,
    val entries: List<Entry>,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val quarantineMs: Long = 60L * 60L * 1000L,
) {
    /** A fully-resolved item ready to enqueue. */
    data class Entry(
        val key: String,
        val path: String,
        val isVideo: Boolean,
        val durationMs: Long,
        val playFull: Boolean,
        val label: String,
    )

    var cycles: Int = 0
        private set

    // Starts at -1 so the first call returns entries[0] without counting a cycle.
    private var index = -1
    private val badUntil = HashMap<String, Long>()

    /**
     * Walk the entries starting at the cursor (wrapping across loops, counting a loop
     * per wrap) and return the next one that is not quarantined. [onCycle]
     * fires once per completed loop through the items.
     * Returns null when every entry is quarantined.
     */
    fun next(onCycle: () -> Unit = {}): Entry? {
        if (entries.isEmpty()) return null
        // Bounds the scan to one pass over the entries, so when everything is quarantined this
        // returns null instead of spinning; a wrap during that pass still counts a cycle.
        var guard = entries.size
        while (guard-- > 0) {
            index++
            if (index >= entries.size) {
                index = 0
                cycles++
                onCycle()
            }
            val e = entries[index]
            val bu = badUntil[e.key]
            // A deadline equal to now counts as expired; the stale record is then dropped.
            if (bu == null || bu <= clock()) {
                badUntil.remove(e.key)
                return e
            }
        }
        return null
    }

    /** Quarantine [entry] for [quarantineMs] so [next] skips it. */
    fun markBad(entry: Entry) {
        // Entries sharing a key share one quarantine, and marking again restarts the full period.
        badUntil[entry.key] = clock() + quarantineMs
    }

    /** Is [key] currently quarantined? */
    fun isBad(key: String): Boolean = (badUntil[key] ?: 0L) > clock()

    /** True if every entry is currently quarantined. */
    fun allBad(): Boolean {
        // An empty queue reports false here, although next still returns null.
        if (entries.isEmpty()) return false
        return entries.all { val bu = badUntil[it.key]; bu != null && bu > clock() }
    }

    companion object {
        /** Build a queue from a manifest, resolving each item to its cache path. */
        fun fromManifest(m: Manifest, fileFor: (ManifestItem) -> String): PlaybackQueue {
            val entries = m.items.sortedBy { it.position }.map { item ->
                Entry(
                    key = item.cacheKey,
                    path = fileFor(item),
                    isVideo = item.isVideo,
                    durationMs = (item.durationMs ?: 0L).takeIf { it > 0 } ?: DEFAULT_IMAGE_MS,
                    playFull = item.isVideo && item.playFullVideo,
                    label = item.fileName.ifBlank { item.storagePath },
                )
            }
            return PlaybackQueue(m.playlistId, entries)
        }
    }
}
