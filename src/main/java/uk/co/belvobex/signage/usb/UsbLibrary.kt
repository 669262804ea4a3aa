package uk.co.belvobex.signage.usb

import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes
import uk.co.belvobex.signage.core.DEFAULT_IMAGE_MS
import uk.co.belvobex.signage.core.PlaybackQueue
import uk.co.belvobex.signage.core.UsbSafety
import uk.co.belvobex.signage.log.RingLog

/**
 * Imports content from a "POSSO" (or "posso") folder on removable storage
 * into local app storage, and playback uses that local copy.
 *
 * Imports are staged into a fresh folder and only swapped in once at least
 * one file was copied with a matching size. The previously active set is
 * kept as "previous" and is played when the active set has no content.
 */
class UsbLibrary(private val context: Context) {

    private val root = File(context.filesDir, "usb")
    private val active = File(root, "active")
    private val previous = File(root, "previous")
    private val staging = File(root, "staging")

    data class ImportResult(
        val ok: Boolean,
        val copied: Int,
        val skipped: List<String>,
        val message: String,
    )

    // ---- detection --------------------------------------------------------

    /**
     * Readable "POSSO"/"posso" folders found on mounted removable volumes
     * and on well-known mount points, deduplicated by file key.
     */
    fun findPossoFolders(): List<File> {
        val roots = mutableListOf<File>()
        val sm = context.getSystemService(StorageManager::class.java)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            sm?.storageVolumes
                ?.filter { it.isRemovable && it.state == Environment.MEDIA_MOUNTED }
                ?.mapNotNull { it.directory }
                ?.let { roots += it }
        } else {
            // Before API 30 there is no public directory accessor.
            sm?.storageVolumes
                ?.filter { it.isRemovable && it.state == Environment.MEDIA_MOUNTED }
                ?.mapNotNull { vol ->
                    try {
                        // Any reflection failure yields null, and that volume is skipped.
                        vol.javaClass.getMethod("getPathFile").invoke(vol) as? File
                    } catch (e: Exception) {
                        null
                    }
                }
                ?.let { roots += it }
        }

        // Well-known mount points, scanned regardless of API level.
        listOf("/mnt/usb_storage", "/mnt/media_rw", "/storage")
            .map { File(it) }
            .forEach { dir ->
                dir.listFiles()
                    ?.filter { it.isDirectory && it.name != "emulated" && it.name != "self" }
                    ?.let { roots += it }
            }

        // Both spellings are probed per root, so the file-key pass (device and inode) collapses
        // case-insensitive duplicates, whose canonical paths keep the given case, and roots
        // reached by more than one mount path. The canonical path stands in where the file system
        // gives no key, and the absolute path where either throws.
        return roots.distinctBy { it.absolutePath }
            .flatMap { r -> listOf(File(r, "POSSO"), File(r, "posso")) }
            .filter { it.isDirectory && it.canRead() }
            .distinctBy {
                runCatching {
                    Files.readAttributes(it.toPath(), BasicFileAttributes::class.java).fileKey()
                        ?: it.canonicalPath
                }.getOrDefault(it.absolutePath)
            }
    }

    // ---- import (staged, atomic swap) -------------------------------------

    /**
     * Copy [posso] into local storage. [maxTotalBytes] is the whole-import
     * cap; if the importable files exceed it, nothing is imported.
     */
    fun import(posso: File, maxTotalBytes: Long = 8L shl 30): ImportResult {
        val all = posso.listFiles()?.toList() ?: emptyList()
        val importable = UsbSafety.listImportable(posso)
        val skipped = all.filterNot { importable.contains(it) }.map { it.name }
        if (importable.isEmpty()) {
            return ImportResult(false, 0, skipped, "No playable files in ${posso.absolutePath}")
        }
        val totalBytes = importable.sumOf { it.length() }
        if (totalBytes > maxTotalBytes) {
            // Decimal MB with integer division: 9,000,000,000 bytes reads as "9000 MB".
            return ImportResult(false, 0, skipped, "Too much content (${totalBytes / 1_000_000} MB)")
        }
        // Require 200 MB of free space beyond the new content.
        if (context.filesDir.usableSpace < totalBytes + (200L shl 20)) {
            return ImportResult(false, 0, skipped, "Not enough free space on the player")
        }

        // Clears leftovers from an interrupted import so they are never swapped in.
        staging.deleteRecursively()
        staging.mkdirs()
        var copied = 0
        for (f in importable) {
            // Names that resolveInside rejects are dropped without being counted or added to
            // skipped.
            val target = UsbSafety.resolveInside(staging, f.name) ?: continue
            try {
                f.inputStream().use { input ->
                    FileOutputStream(target).use { out ->
                        input.copyTo(out, bufferSize = 64 * 1024)
                        out.fd.sync() // flush to disk before the size check
                    }
                }
                // A size mismatch counts as a failed copy, and the partial file is removed so it
                // can never be played.
                if (target.length() == f.length()) copied++ else target.delete()
            } catch (e: Exception) {
                RingLog.w("USB copy failed for ${f.name}", e)
                target.delete()
            }
        }
        if (copied == 0) {
            staging.deleteRecursively()
            return ImportResult(false, 0, skipped, "Could not copy any files")
        }

        // Swap: active -> previous, staging -> active. Each move is atomic.
        previous.deleteRecursively()
        // Order matters: previous is cleared first so this move has a free target, and on a first
        // import there is no active folder, so only staging moves. All three folders share one
        // parent, so both moves stay on one filesystem.
        if (active.exists()) Files.move(active.toPath(), previous.toPath(), StandardCopyOption.ATOMIC_MOVE)
        Files.move(staging.toPath(), active.toPath(), StandardCopyOption.ATOMIC_MOVE)
        RingLog.i("USB import: $copied file(s) from ${posso.absolutePath}, skipped ${skipped.size}")
        return ImportResult(true, copied, skipped, "Imported $copied file(s)")
    }

    // ---- playback view over the active (or previous) folder ---------------

    fun hasContent(): Boolean = UsbSafety.listImportable(active).isNotEmpty()

    fun queue(): PlaybackQueue? {
        // Falls back to previous only when active has nothing importable.
        val dir = if (UsbSafety.listImportable(active).isNotEmpty()) active else previous
        val files = UsbSafety.listImportable(dir)
        if (files.isEmpty()) return null
        return PlaybackQueue(
            sourceId = "usb",
            entries = files.map { f ->
                val video = UsbSafety.kindOf(f.name) == UsbSafety.Kind.VIDEO
                PlaybackQueue.Entry(
                    key = "usb:${f.name}:${f.length()}",
                    // The local staged copy, never the USB path: unplugging
                    // plays the cached content.
                    path = f.absolutePath,
                    isVideo = video,
                    durationMs = DEFAULT_IMAGE_MS,
                    playFull = video,
                    label = f.name,
                )
            },
        )
    }

    fun clear() {
        // Removes active, previous and staging, so queue() returns null afterwards.
        root.deleteRecursively()
    }
}
