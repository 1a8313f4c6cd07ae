package app.elvarix.phonexfer

import android.net.Uri
import android.text.format.Formatter
import app.elvarix.phonexfer.send.MediaItems

/** Small helpers for the phone's own media. */
object OnDeviceMediaStore {
    /** A byte count for display, in the phone's own short form (e.g. "1.2 MB"). */
    fun readableSize(bytes: Long): String = Formatter.formatShortFileSize(PhoneXferApp.instance, bytes)
}

/** This media id's content Uri (image or video). */
fun Long.toContentUri(): Uri = MediaItems.uriFor(PhoneXferApp.instance, this)
