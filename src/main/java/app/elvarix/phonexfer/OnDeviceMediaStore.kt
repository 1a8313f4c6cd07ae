package app.elvarix.phonexfer

import android.net.Uri
import app.elvarix.phonexfer.send.MediaItems
import java.util.Locale

/** Small helpers for the phone's own media. */
object OnDeviceMediaStore {
    private val UNITS = listOf("KB", "MB", "GB", "TB")

    /** A byte count for display, e.g. 512 → "512 B", 1_250_000 → "1.2 MB". */
    fun readableSize(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        var value = bytes / 1024.0
        var unit = 0
        while (value >= 1024 && unit < UNITS.lastIndex) {
            value /= 1024
            unit++
        }
        return String.format(Locale.ROOT, "%.1f %s", value, UNITS[unit])
    }
}

/** This media id's content Uri (image or video). */
fun Long.toContentUri(): Uri = MediaItems.uriFor(PhoneXferApp.instance, this)
