package uk.co.belvobex.signage.core

import java.io.OutputStream
import uk.co.belvobex.signage.core.BundleStore.InstallResult

/**
 * Drives a content sync for one [Bundle]: install the items the store reports as missing, and only
 * when **all** of them installed successfully is the new [Bundle] activated. A failed sync leaves
 * the previous pointer in place.
 *
 * Failed installs are retried with exponential backoff.
 *
 * The actual byte transfer is a `download` lambda (`item`, `OutputStream` → throws on failure) so
 * this stays unit-testable. [BundleStore.install] does the per-item verification.
 */
class BundleSyncer(
    private val store: BundleStore,
    /** Injected sleep so the retry backoff is instant in tests (`{}`) and real in production. */
    private val sleep: (Long) -> Unit = { Thread.sleep(it) },
    private val attempts: Int = 3,
    private val retryBaseMs: Long = 2_000,
) {

    sealed class Outcome {
        /** Already on this version and nothing is missing — nothing to do. */
        object Unchanged : Outcome()
        /** Downloaded [downloaded] new items and activated [bundle]. */
        data class Activated(val bundle: Bundle, val downloaded: Int) : Outcome()
        /** An item failed; the bundle was not activated. */
        data class Failed(val reason: String) : Outcome()
        /** Manifest schema we don't understand — refuse rather than misplay. */
        data class UnsupportedSchema(val schema: Int) : Outcome()
    }

    fun sync(bundle: Bundle, download: (ManifestItem, OutputStream) -> Unit): Outcome {
        // Refuse any playlist whose schema isn't the supported one.
        bundle.playlists.firstOrNull { it.schema != SUPPORTED_MANIFEST_SCHEMA }?.let {
            // Checked before touching the store, so an unsupported bundle neither downloads
            // anything nor activates.
            return Outcome.UnsupportedSchema(it.schema)
        }

        // Fast path: already on this version and nothing is missing.
        if (store.pointer().active == bundle.bundleVersion && store.missing(bundle).isEmpty()) {
            return Outcome.Unchanged
        }

        // Install each missing item, retrying with backoff. If an item still fails after
        // exhausting attempts we abort — we do NOT switch the pointer.
        val missing = store.missing(bundle)
        // The first item that still fails ends the sync, and items installed before it are left in
        // the store while the pointer stays unchanged.
        for (item in missing) {
            // If attempts is zero or less, the loop never runs and the item fails with this
            // placeholder error.
            var result: InstallResult = InstallResult.Failed(IllegalStateException("not tried"))
            for (attempt in 0 until attempts) {
                result = store.install(item, { out -> download(item, out) })
                if (result == InstallResult.Ok) break
                // The delay doubles per attempt, so the defaults sleep 2000 ms and then 4000 ms,
                // and there is no sleep after the final attempt.
                if (attempt < attempts - 1) sleep(retryBaseMs shl attempt)   // backoff before next try
            }
            if (result != InstallResult.Ok) {
                // A blank fileName falls back to storagePath, so the reason always names the item
                // somehow.
                val reason = describe(result) + " on ${item.fileName.ifBlank { item.storagePath }} after $attempts attempts"
                return Outcome.Failed(reason)
            }
        }

        // Every missing item installed → activate the bundle.
        store.activate(bundle)
        // The count is of the items found missing before installing, not of bytes or retries.
        return Outcome.Activated(bundle, downloaded = missing.size)
    }

    private fun describe(r: InstallResult): String = when (r) {
        InstallResult.Ok -> "ok"
        is InstallResult.SizeMismatch -> "size mismatch (${r.actual}/${r.expected} bytes)"
        is InstallResult.HashMismatch -> "sha256 mismatch"
        is InstallResult.Failed -> "download failed (${r.error.javaClass.simpleName}: ${r.error.message})"
    }
}
