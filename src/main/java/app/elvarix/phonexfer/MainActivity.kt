package app.elvarix.phonexfer

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import app.elvarix.phonexfer.protocol.Pairing
import app.elvarix.phonexfer.receive.ReceiveService
import app.elvarix.phonexfer.send.PhotoDelete
import app.elvarix.phonexfer.send.PickedItems
import app.elvarix.phonexfer.send.SendService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Hosts [PhoneXferScreen] and keeps the send/receive services in step with the chosen role. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Notify.ensureChannel(this)
        setContent {
            PhoneXferTheme {
                val scope = rememberCoroutineScope()
                val app = application as PhoneXferApp
                var role by remember { mutableStateOf(app.prefs.role) }
                // Gallery runtime permissions, requested before switching to sending.
                val galleryLauncher = rememberLauncherForActivityResult(
                    ActivityResultContracts.RequestMultiplePermissions()
                ) { granted ->
                    if (granted.values.all { it }) {
                        // The role switches to sending only when every requested permission was
                        // granted; a single denial leaves the current role unchanged.
                        role = "send"
                        applyRole("send")
                    }
                }
                // System confirmation for deletions the app cannot do silently.
                val deleteLauncher = rememberLauncherForActivityResult(
                    ActivityResultContracts.StartIntentSenderForResult()
                ) {}
                // Reruns whenever the role changes, so the services also follow a role set from
                // either permission path or from the screen callback.
                LaunchedEffect(role) {
                    syncServices(role)
                }
                PhoneXferScreen(
                    deviceName = Build.MODEL,
                    role = role,
                    onRoleChange = { newRole ->
                        role = newRole
                        applyRole(newRole)
                    },
                    scanPairPayload = ::savePairing,
                    photos = { app.db.photos() },
                    onAddPhotos = { ids ->
                        scope.launch {
                            PickedItems.addPhotos(this@MainActivity, app.db.photos(), ids)
                        }
                    },
                    // Switch to sending only once every gallery permission is held.
                    ensureGalleryPermissions = {
                        val perms = photoPermissions()
                        if (hasAll(perms)) {
                            role = "send"
                            applyRole("send")
                        } else {
                            galleryLauncher.launch(perms)
                        }
                    },
                    onOpenPhoto = ::openPhoto,
                    onDeletePhotos = { ids ->
                        scope.launch {
                            // Ids whose media rows are gone are dropped first, so neither the
                            // silent delete nor the system prompt is asked to remove a photo that
                            // no longer exists.
                            val live = withContext(Dispatchers.IO) {
                                PhotoDelete.existingIds(this@MainActivity, ids)
                            }
                            // Photos already gone from the device need no deletion.
                            val remaining = ids.filter { it in live }
                            if (remaining.isEmpty()) return@launch
                            val removed = withContext(Dispatchers.IO) {
                                remaining.filter {
                                    PhotoDelete.trySilentDelete(
                                        this@MainActivity,
                                        PhotoDelete.uriFor(this@MainActivity, it)
                                    )
                                }
                            }
                            // When every remaining photo was deleted silently, no confirmation is
                            // shown; otherwise the system request below covers all remaining ids,
                            // including those already removed.
                            if (removed.size == remaining.size) return@launch
                            val sender = withContext(Dispatchers.IO) {
                                PhotoDelete.createDeleteSender(
                                    this@MainActivity,
                                    remaining.map { PhotoDelete.uriFor(this@MainActivity, it) }
                                )
                            }
                            // The confirmation result is ignored, so nothing here updates state
                            // after the user answers.
                            deleteLauncher.launch(IntentSenderRequest.Builder(sender).build())
                        }
                    },
                    onClearPending = {
                        scope.launch {
                            app.db.photos().deletePending()
                        }
                    }
                )
            }
        }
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
    private fun takeRead(uri: Uri) {
        runCatching {
            contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    private fun photoPermissions(): Array<String> = buildList {
        if (Build.VERSION.SDK_INT >= 33) {
            add(Manifest.permission.READ_MEDIA_IMAGES)
            add(Manifest.permission.READ_MEDIA_VIDEO)
            // On API 33 and above, notification permission is requested together with the gallery
            // permissions, so sending also waits on it.
            add(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        // Before Android 10 write access is requested as well.
        if (Build.VERSION.SDK_INT < 29) add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }.toTypedArray()

    private fun hasAll(perms: Array<String>) = perms.all {
        ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
    }

    /** Hand a saved photo to the system viewer. */
    private fun openPhoto(mediaId: Long) {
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
    private fun syncServices(role: String) {
        when (role) {
            "send" -> { ReceiveService.stop(this); SendService.start(this) }
            "receive" -> { SendService.stop(this); ReceiveService.start(this) }
            else -> { SendService.stop(this); ReceiveService.stop(this) }
        }
    }

    /** Stores a scanned destination; a payload that does not parse is ignored. */
    private fun savePairing(text: String) {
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
    private fun applyRole(role: String) {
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
