package app.elvarix.phonexfer

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.content.ContextCompat
import app.elvarix.phonexfer.protocol.Pairing
import app.elvarix.phonexfer.receive.ReceiveService
import app.elvarix.phonexfer.send.PhotoDelete
import app.elvarix.phonexfer.send.SendService

/** Hosts [OnCreateContent] and keeps the send/receive services in step with the chosen role. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Notify.ensureChannel(this)
        setContent { OnCreateContent(this)() }
    }

    /**
     * The role is read again from prefs here rather than from the Compose state, so the services
     * match the stored role each time the activity becomes visible.
     */
    override fun onStart() {
        super.onStart()
        val app = application as PhoneXferApp
        // Cleared in onStop before the superclass call, so the flag is false once the activity is
        // no longer visible.
        app.onScreen = true
        syncServices(app.prefs.role)
    }

    override fun onStop() {
        (application as PhoneXferApp).onScreen = false
        super.onStop()
    }

    /** Keeps read access to a picked URI; providers that cannot persist it are ignored. */
    internal fun takeRead(uri: Uri) {
        runCatching {
            contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    internal fun photoPermissions(): Array<String> = buildList {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            add(Manifest.permission.READ_MEDIA_IMAGES)
            add(Manifest.permission.READ_MEDIA_VIDEO)
            // On API 33 and above, notification permission is requested together with the gallery
            // permissions, so sending also waits on it.
            add(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        // Before Android 10 write access is requested as well.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }.toTypedArray()

    internal fun hasAll(perms: Array<String>) = perms.all {
        ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
    }

    /** Hand a saved photo to the system viewer. */
    internal fun openPhoto(mediaId: Long) {
        val uri = PhotoDelete.uriFor(this, mediaId)
        val view = Intent(Intent.ACTION_VIEW).apply {
            // Falls back to a generic image type when the resolver reports none, so the view
            // intent always carries a MIME type.
            setDataAndType(uri, contentResolver.getType(uri) ?: "image/*")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // Report failure, e.g. when no installed app can view the photo.
        runCatching { startActivity(view) }.onFailure {
            Toast.makeText(this, R.string.open_photo_failed, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Runs the service that matches the role and stops the other one; with no role, both stop.
     */
    internal fun syncServices(role: String) {
        when (role) {
            "send" -> { ReceiveService.stop(this); SendService.start(this) }
            "receive" -> { SendService.stop(this); ReceiveService.start(this) }
            else -> { SendService.stop(this); ReceiveService.stop(this) }
        }
    }

    /** Stores a scanned destination; a payload that does not parse is ignored. */
    internal fun savePairing(text: String) {
        // A payload that does not parse returns before any pref is written, so a bad scan leaves
        // the previous destination untouched.
        val dest = Pairing.parse(text) ?: return
        val app = application as PhoneXferApp
        // The peer is remembered with an empty second field, and the current destination is then
        // overwritten with the scanned host, port and token.
        app.prefs.rememberPeer(dest.token, "", dest.host, dest.port)
        app.prefs.destHost = dest.host
        app.prefs.destPort = dest.port
        app.prefs.destToken = dest.token
    }

    /** Persists the role and brings the services in line with it right away. */
    internal fun applyRole(role: String) {
        val app = application as PhoneXferApp
        app.prefs.role = role
        if (role == "send") {
            // Called only when switching to sending, so the receive role never sets this starting
            // point.
            app.prefs.ensureWatchSince()
        }
        syncServices(role)
    }
}
