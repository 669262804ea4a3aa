/*
 * Collects a hardware and network snapshot of the device as ordered label and value text pairs. It
 * draws on system services, build constants and the media codec list. report queries each source
 * in turn and formats the figures inline or through small private helpers. Failures in the IP and
 * decoder lookups become fallback text rather than exceptions. The object keeps no state, so calls
 * can come in any order.
 */
package uk.co.belvobex.signage.settings

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaCodecList
import android.media.MediaFormat
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.StatFs
import android.os.SystemClock
import android.util.DisplayMetrics
import android.view.WindowManager
import java.net.Inet4Address

object HardwareInfo {
    fun report(context: Context): List<Pair<String, String>> {
        val am = context.getSystemService(ActivityManager::class.java)
        // getMemoryInfo fills the MemoryInfo object in place, which is why it is created first and
        // passed in.
        val mem = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
        // Storage is measured on the volume that holds the app's files directory.
        val stat = StatFs(context.filesDir.absolutePath)
        val wm = context.getSystemService(WindowManager::class.java)
        val dm = DisplayMetrics().also {
            // getRealMetrics gives the full display size without subtracting system bars.
            @Suppress("DEPRECATION") wm.defaultDisplay.getRealMetrics(it)
        }
        val refresh = wm.defaultDisplay.refreshRate
        val pm = context.packageManager

        // Uptime uses whole hours plus minutes modulo 60, so 5,000,000 ms shows as 1 h 23 min.
        return listOf(
            "Device" to "${Build.MANUFACTURER} ${Build.MODEL} (${Build.DEVICE})",
            "Board / SoC" to "${Build.BOARD} / ${
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Build.SOC_MODEL else Build.HARDWARE
            }",
            "Android" to "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}), build ${Build.DISPLAY}",
            "ABIs" to Build.SUPPORTED_ABIS.joinToString(", "),
            "RAM" to "${mb(mem.totalMem)} total, ${mb(mem.availMem)} free${
                if (mem.lowMemory) " (LOW)" else ""}, app limit ${am.memoryClass} MB",
            "Storage" to "${mb(stat.availableBytes)} free of ${mb(stat.totalBytes)}",
            "Display" to "${dm.widthPixels}×${dm.heightPixels} @ ${"%.0f".format(refresh)} Hz, " +
                "${dm.densityDpi} dpi",
            "HDMI-CEC" to cec(pm),
            "Leanback (TV)" to yesNo(pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)),
            "Network" to network(context),
            "IP address" to (ipAddress(context) ?: "none"),
            "Video decoders" to decoders(),
            "Uptime" to "${SystemClock.elapsedRealtime() / 3_600_000} h " +
                "${SystemClock.elapsedRealtime() / 60_000 % 60} min",
        )
    }

    private fun cec(pm: PackageManager): String {
        return if (pm.hasSystemFeature("android.hardware.hdmi.cec"))
            "platform reports CEC (not used by the player)" else "not reported"
    }

    /** First non-loopback IPv4 address on the active network, or null. */
    fun ipAddress(context: Context): String? = try {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        // Any exception here gives null, which report shows as "none".
        cm.getLinkProperties(cm.activeNetwork)?.linkAddresses
            ?.map { it.address }
            ?.firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
            ?.hostAddress
    } catch (_: Exception) { null }

    private fun network(context: Context): String {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        // With no capabilities for the active network, the result is "offline".
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return "offline"
        // The first matching transport wins, so a network reporting both Ethernet and Wi-Fi is
        // labelled Ethernet.
        val kind = when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Mobile"
            else -> "Other"
        }
        val validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // Bandwidth is integer-divided, so 54,000 kbps shows as 54 Mbps and anything under 1000
        // kbps shows as 0.
        return "$kind, ${if (validated) "internet OK" else "no internet validated"}, " +
            "↓${caps.linkDownstreamBandwidthKbps / 1000} Mbps"
    }

    private fun decoders(): String = try {
        // Keeps each non-encoder that lists any video MIME type and writes one line per codec. Any
        // failure returns its message instead.
        MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
            .filter { !it.isEncoder && it.supportedTypes.any { t -> t.startsWith("video/") } }
            .joinToString("\n") { c ->
                val avc = c.supportedTypes.firstOrNull {
                    it == MediaFormat.MIMETYPE_VIDEO_AVC
                }
                // Only AVC codecs get a size, built from separate upper bounds of width and
                // height.
                val max = avc?.let { t ->
                    c.getCapabilitiesForType(t).videoCapabilities?.let {
                        "${it.supportedWidths.upper}×${it.supportedHeights.upper}"
                    }
                }
                "${c.name}: ${c.supportedTypes.joinToString()}" +
                    if (max != null) " (AVC max $max)" else ""
            }
    } catch (e: Exception) { "unavailable: ${e.message}" }

    /**
     * Integer division by 1,048,576 drops the remainder, so 1,610,612,736 bytes shows as 1536 MB.
     */
    private fun mb(b: Long) = "${b / (1024 * 1024)} MB"
    private fun yesNo(b: Boolean) = if (b) "yes" else "no"
}
