package uk.co.belvobex.signage.core

import java.io.File

/** File-safety rules for USB players. */
@Suppress("unused")
object UsbSafety {
    /**
     * Compared against String.length, so this counts UTF-16 chars, not bytes.
     */
    const val MAX_NAME = 255

    enum class Kind {
        IMAGE,
        VIDEO
    }

    val IMAGE_EXT = setOf("jpg", "jpeg", "png", "webp")
    val VIDEO_EXT = setOf("mp4", "m4v")

    /**
     * True if [name] is safe to import from a posso/ folder: a plain file
     * name with no path separators, no NUL/control chars, no `..`, and a
     * known image/video extension. Hidden files are rejected too.
     */
    fun isSafeName(name: String): Boolean {
        if (name.isEmpty() || name.length > MAX_NAME) return false
        if (name == "." || name == "..") return false
        if (name.startsWith(".")) return false
        if (name.any { it == '/' || it == '\\' || it == ':' || it.code < 0x20 || it.code == 0x7f }) {
            return false
        }
        // Any double dot fails, so "a..jpg" is refused even though it cannot escape.
        if (name.contains("..")) return false
        // Reject names with leading or trailing whitespace.
        if (name.trim() != name) return false
        return kindOf(name) != null
    }

    fun kindOf(name: String): Kind? {
        // A name with no dot yields an empty extension, which matches neither set; "clip.MP4"
        // gives "mp4", so VIDEO.
        val ext = name.substringAfterLast('.', "").lowercase()
        return when {
            ext in IMAGE_EXT -> Kind.IMAGE
            ext in VIDEO_EXT -> Kind.VIDEO
            else -> null
        }
    }

    /**
     * Resolve [child] inside [dir] without allowing escape via `..` or symlinks.
     * The name must pass [isSafeName], and the canonical result must still be a
     * direct child of the canonical [dir]. Returns null otherwise.
     */
    fun resolveInside(dir: File, child: String): File? {
        if (!isSafeName(child)) return null
        val base = dir.canonicalFile
        val f = File(base, child).canonicalFile
        // Canonicalising resolves symlinks, so a link pointing elsewhere gets a different parent
        // and is refused.
        return if (f.parentFile == base) f else null
    }

    /**
     * True if [file] is a plain file and a direct child of [dir]. Uses
     * canonical paths so symlinks and `..` cannot smuggle a path outside.
     */
    fun isDirectChild(dir: File, file: File): Boolean =
        try {
            file.isFile && file.canonicalFile.parentFile == dir.canonicalFile
        } catch (e: Exception) {
            // Canonicalisation can throw, and any failure counts as not a child.
            false
        }

    /** Safe, importable files in [posso], natural-sorted by name. Skips anything unsafe. */
    fun listImportable(posso: File): List<File> =
        (posso.listFiles() ?: emptyArray())
            .filter { isSafeName(it.name) && isDirectChild(posso, it) }
            .sortedWith(compareBy(NaturalSort) { it.name })
}
