/*
 * Builds one-second image manifest items whose size and SHA-256 come from the given bytes, and
 * installs those bytes into a BundleStore, where check fails unless install answers Ok.
 */
package uk.co.belvobex.signage.core

import java.security.MessageDigest

/**
 * Gives lowercase hex, two digits per byte; %02x formats a negative Byte as unsigned, so -1 gives
 * ff.
 */
fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

fun item(name: String, bytes: ByteArray, position: Int = 0) = ManifestItem(position = position, type = "image",
    fileName = name, storagePath = "media/$name", sizeBytes = bytes.size.toLong(), sha256 = sha256(bytes), durationMs = 1000)

/** An image item whose bytes are installed in the store. */
fun BundleStore.installed(name: String, bytes: ByteArray, position: Int = 0) =
    item(name, bytes, position).also { check(install(it) { out -> out.write(bytes) } == BundleStore.InstallResult.Ok) }
