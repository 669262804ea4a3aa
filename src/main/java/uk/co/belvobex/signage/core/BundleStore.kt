package uk.co.belvobex.signage.core

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import kotlinx.serialization.Serializable

/**
 * On-disk cache of downloaded bundles and their media.
 *
 * Layout under [root]:
 *  - `media/`   raw media files, named by each item's (filesystem-safe) cache key
 *  - `bundles/` one `{bundleVersion}.json` per activated bundle
 *  - `staging/` in-flight downloads; atomically moved into place after verification
 *  - `pointer.json` `{ active, previous, cycleDoneFor }`
 *
 * Invariants:
 *  - A bundle is activated only when every manifest file is cached.
 *  - GC never deletes an item referenced by `active` or `previous`.
 */
class BundleStore(private val root: File) {
    private val mediaDir = File(root, "media").apply { mkdirs() }
    private val bundlesDir = File(root, "bundles").apply { mkdirs() }
    /**
     * Parts left by an earlier process are discarded at startup.
     */
    private val stagingDir = File(root, "staging").apply { deleteRecursively(); mkdirs() }
    private val pointerFile = File(root, "pointer.json")

    @Serializable
    data class Pointer(
        val active: String? = null,
        val previous: String? = null,
        /** The version whose playback cycle has been marked complete (idempotency guard). */
        val cycleDoneFor: String? = null,
    )

    sealed class InstallResult {
        object Ok : InstallResult()
        data class SizeMismatch(val expected: Long, val actual: Long) : InstallResult()
        data class HashMismatch(val expected: String, val actual: String) : InstallResult()
        data class Failed(val error: Throwable) : InstallResult()
    }

    @Synchronized
    fun pointer(): Pointer =
        try {
            if (pointerFile.exists()) signageJson.decodeFromString(Pointer.serializer(), pointerFile.readText())
            else Pointer()
        } catch (e: Exception) {
            // An unreadable or corrupt pointer reads as empty, i.e. no active bundle.
            Pointer()
        }

    fun active(): Bundle? = load(pointer().active)

    fun previous(): Bundle? = load(pointer().previous)

    private fun load(version: String?): Bundle? {
        if (version == null) return null
        return try {
            signageJson.decodeFromString(Bundle.serializer(), File(bundlesDir, "${version.safe()}.json").readText())
        } catch (e: Exception) {
            // A missing or undecodable bundle file reads as no bundle.
            null
        }
    }

    fun mediaFile(item: ManifestItem): File = File(mediaDir, item.cacheKey.safe())

    fun has(item: ManifestItem): Boolean {
        val f = mediaFile(item)
        // Cached means a regular file with the manifest's byte count; contents are not rehashed
        // here.
        return f.isFile && f.length() == item.sizeBytes
    }

    /** Manifest items of [bundle] not yet cached, one per cache key. */
    fun missing(bundle: Bundle): List<ManifestItem> =
        bundle.allItems().filter { !has(it) }.distinctBy { it.cacheKey }

    /** Whether the playlist has items and every one of them is cached. */
    fun isPlayable(bundle: Bundle?, playlistId: String): Boolean {
        val playlist = bundle?.playlist(playlistId) ?: return false
        return playlist.items.isNotEmpty() && playlist.items.all { has(it) }
    }

    /**
     * Returns 0 when the media directory cannot be listed.
     */
    fun cacheBytes(): Long = mediaDir.listFiles()?.sumOf { it.length() } ?: 0L

    /** Hashes and counts everything written, failing once more than [limit] bytes arrive. */
    private class BoundedDigestStream(
        private val out: OutputStream,
        private val digest: MessageDigest,
        private val limit: Long,
    ) : OutputStream() {
        var count = 0L
            private set

        override fun write(b: Int) {
            bump(1)
            digest.update(b.toByte())
            out.write(b)
        }

        override fun write(b: ByteArray, off: Int, len: Int) {
            bump(len.toLong())
            digest.update(b, off, len)
            out.write(b, off, len)
        }

        private fun bump(n: Long) {
            count += n
            // The check runs before the chunk reaches the digest or file, so an oversized chunk is
            // never written; count still includes it, e.g. limit 100, 90 written, a 20-byte chunk
            // reports 110.
            if (count > limit) throw TooLargeException(count)
        }

        override fun flush() = out.flush()

        override fun close() = out.close()
    }

    class TooLargeException(val count: Long) : IOException("download exceeds expected size")

    /**
     * Let [writer] stream a file through size + SHA-256 verification into staging, then
     * atomically install it at `media/{cacheKey}`. The file is never materialised in memory.
     */
    fun install(item: ManifestItem, writer: (OutputStream) -> Unit): InstallResult {
        /**
         * An item already cached at the expected size is accepted without rehashing.
         */
        if (has(item)) return InstallResult.Ok
        val staging = File.createTempFile("dl-", ".part", stagingDir)
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            // enforce the manifest's size cap while streaming, before verification
            val out = BoundedDigestStream(staging.outputStream().buffered(), digest, item.sizeBytes)
            // Closing flushes the buffer before count and digest are read.
            out.use { writer(it) }
            // A writer that stops early yields fewer bytes than the manifest size and is reported
            // as a size mismatch.
            if (out.count != item.sizeBytes) {
                return InstallResult.SizeMismatch(item.sizeBytes, out.count)
            }
            // Lowercase hex, two digits per byte, 64 characters for SHA-256; a byte of -1 becomes
            // "ff".
            val actualHash = digest.digest().joinToString("") { "%02x".format(it) }
            // Case-insensitive, so an uppercase manifest hash still matches.
            if (!actualHash.equals(item.sha256, ignoreCase = true)) {
                return InstallResult.HashMismatch(item.sha256, actualHash)
            }
            staging.atomicMove(mediaFile(item))
            return InstallResult.Ok
        } catch (e: TooLargeException) {
            // Must precede the Throwable catch so an overflow is reported as a size mismatch, not
            // a failure.
            return InstallResult.SizeMismatch(item.sizeBytes, e.count)
        } catch (t: Throwable) {
            return InstallResult.Failed(t)
        } finally {
            // After a successful move the staging path no longer exists, so this only removes
            // partial or rejected downloads.
            staging.delete()
        }
    }

    /**
     * Make [bundle] the new `active`. `previous` becomes the old `active` so a rollback can
     * regress to it.
     *
     * Writes the bundle JSON first, then replaces `pointer.json` ([writePointer] writes tmp →
     * fsyncs → atomically renames), so after a crash the pointer is either the old one or the
     * complete new one. If the bundle is already active, only its JSON is rewritten.
     */
    @Synchronized
    fun activate(bundle: Bundle) {
        val missing = missing(bundle)
        check(missing.isEmpty()) {
            "cannot activate ${bundle.bundleVersion}: ${missing.size} file(s) missing"
        }

        val bundleFile = File(bundlesDir, "${bundle.bundleVersion.safe()}.json")
        // Bundle JSON lands before the pointer, so the pointer never names a version whose file
        // was not yet written.
        writeAtomically(bundleFile, signageJson.encodeToString(Bundle.serializer(), bundle))

        val current = pointer()
        // Re-activating the current version keeps previous and cycleDoneFor unchanged.
        if (current.active == bundle.bundleVersion) return
        // A fresh Pointer leaves cycleDoneFor null, so routine GC waits until the new bundle has
        // played one full cycle.
        writePointer(Pointer(active = bundle.bundleVersion, previous = current.active))
    }

    /** Adopt a bundle that differs from the active one only in config; same as [activate]. */
    fun activateConfigOnly(bundle: Bundle) = activate(bundle)

    /** Called at a loop boundary: the active bundle has been fully played once. */
    @Synchronized
    fun markCycleComplete() {
        val current = pointer()
        val active = current.active ?: return
        // Already marked for this version; skipping avoids a needless pointer rewrite.
        if (current.cycleDoneFor == active) return
        writePointer(current.copy(cycleDoneFor = active))
    }

    /**
     * Delete media/bundles not referenced by `active` or `previous` (and stale staging parts).
     * Returns the number of media bytes freed.
     *
     * Normally GC is deferred until the current active bundle has completed one full playback
     * cycle ([markCycleComplete]); [force] bypasses that deferral. Every file in `bundles/` is
     * scanned, so bundle files no longer referenced by the pointer are removed too.
     */
    @Synchronized
    fun gc(force: Boolean = false): Long {
        val p = pointer()
        // Unless forced, nothing is freed until the active bundle's cycle is marked complete.
        if (!force && (p.active == null || p.cycleDoneFor != p.active)) return 0L
        val keepVersions = setOfNotNull(p.active, p.previous)
        val keepBundleFiles = keepVersions.map { "${it.safe()}.json" }.toSet()
        // Media names on disk are the safe() form of cache keys, so keys are compared in that
        // form.
        val keepMediaKeys = listOfNotNull(active(), previous())
            .flatMap { it.allItems() }
            .map { it.cacheKey.safe() }
            .toSet()
        var freed = 0L
        mediaDir.listFiles()?.forEach { f ->
            if (f.name !in keepMediaKeys) {
                freed += f.length()
                f.delete()
            }
        }
        bundlesDir.listFiles()?.forEach { f ->
            if (f.name !in keepBundleFiles) f.delete()
        }
        stagingDir.listFiles()?.forEach { it.delete() } // no in-flight parts outlive a GC pass
        return freed
    }

    /** Drop everything and recreate the empty directories. */
    @Synchronized
    fun clear() {
        // pointer.json goes too, so pointer() afterwards returns an empty Pointer.
        root.deleteRecursively()
        mediaDir.mkdirs()
        bundlesDir.mkdirs()
        stagingDir.mkdirs()
    }

    /** Write [p] durably: temp file + fsync + atomic rename, so a crash cannot corrupt it. */
    private fun writePointer(p: Pointer) {
        writeAtomically(pointerFile, signageJson.encodeToString(Pointer.serializer(), p))
    }

    private fun writeAtomically(target: File, text: String) {
        // The temp file sits beside the target so the rename stays on one filesystem.
        val tmp = File(target.parentFile, "${target.name}.tmp")
        FileOutputStream(tmp).use {
            it.write(text.toByteArray())
            it.flush()
            // Contents reach disk before the rename makes them visible under the target name.
            it.fd.sync()
        }
        tmp.atomicMove(target)
    }

    private fun File.atomicMove(target: File) {
        try {
            Files.move(toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } catch (e: Exception) {
            // same-filesystem rename should be atomic; fall back if the FS refuses the atomic flag
            Files.move(toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /** Keep keys filesystem-safe: replace other characters and cap the length at 150. */
    private fun String.safe(): String = replace(Regex("[^A-Za-z0-9._-]"), "_").take(150)
}
