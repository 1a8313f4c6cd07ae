/*
 * Builds the main activity's Compose screen and connects every user action to activity result
 * launchers, stored preferences and the send and receive services. The screen's state lives in
 * remembered values: the current role, a revision counter, the album picker flag and the media ids
 * waiting for delete consent. Launcher callbacks write back into that state, so results from
 * permission dialogs, the QR scanner, the document pickers and the delete consent dialog all reach
 * the UI the same way. A change of role drives service start and stop through a keyed effect, and
 * any change that Compose cannot observe is followed by a bump of the counter.
 */
package app.elvarix.phonexfer

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import app.elvarix.phonexfer.receive.ReceiveService
import app.elvarix.phonexfer.send.Picked
import app.elvarix.phonexfer.send.SendService
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.launch

/**
 * Keeps only the activity reference; all screen state is created inside the composition, so it is
 * rebuilt whenever the activity recreates its content.
 */
class OnCreateContent(private val activity: MainActivity) {

    @Composable
    operator fun invoke() {
        val app = activity.application as PhoneXferApp
        val scope = rememberCoroutineScope()
        // Seeded once from prefs; the LaunchedEffect below also runs on first composition with
        // this value, so services match the stored role at startup.
        val role = remember { mutableStateOf(app.prefs.role) }
        // Passed to AppRoot as tick: prefs fields such as autoDelete are not Compose state, so
        // incrementing this is what makes the screen reread them after a change.
        val rev = remember { mutableIntStateOf(0) }
        val showAlbumPicker = remember { mutableStateOf(false) }
        // Carries the ids from onDeleteSent to the deleteLauncher callback, because the consent
        // result itself does not include which items were asked about.
        val pendingDeleteIds = remember { mutableStateOf<List<Long>>(emptyList()) }
        // Remembered so every callback captures the same lambda, which keeps the remember blocks
        // below from being rebuilt on each recomposition.
        val bump = remember { { rev.intValue++ } }

        // Send-side permission request; when every permission is granted, switch to send.
        val sendPermissions = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { result ->
            if (result.values.all { it }) {
                activity.applyRole("send")
                role.value = "send"
            }
        }

        // Receive-side permission request; the role is applied whatever the user answered.
        val receivePermissions = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) {
            activity.applyRole("receive")
            role.value = "receive"
        }

        // QR scan; a result saves the pairing and refreshes the UI.
        val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
            result.contents?.let { activity.savePairing(it); bump() }
        }

        // Shows how many picked items were added and how many were skipped.
        fun report(picked: Picked) {
            val msg = buildString {
                append(activity.getString(R.string.picked_added, picked.added))
                if (picked.skipped > 0) append(activity.getString(R.string.picked_skipped, picked.skipped))
            }
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
        }

        // Runs the add work in the composition scope, reports the result, starts sending when
        // something was added, then refreshes.
        fun launch(work: suspend () -> Picked) {
            // The scope comes from rememberCoroutineScope, so pending add work is cancelled if
            // this composition leaves.
            scope.launch { enqueueAndAnnounce(activity, ::report, bump, work) }
        }

        // SAF chooser for any files; takes read permission on each, then adds them.
        val pickFilesLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.OpenMultipleDocuments()
        ) { uris ->
            if (uris.isNotEmpty()) {
                uris.forEach { activity.takeRead(it) }
                launch { pickFilesWork(activity, app, uris) }
            }
        }
        // SAF chooser for a whole folder; takes read permission, then adds its contents.
        val pickFolderLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.OpenDocumentTree()
        ) { uri ->
            if (uri != null) {
                activity.takeRead(uri)
                launch { pickFolderWork(activity, app, uri) }
            }
        }
        // System delete-consent result: on confirmation the pending items are handled,
        // and the pending list is cleared either way.
        val deleteLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.StartIntentSenderForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // Read before the list is cleared below; the coroutine keeps this captured list
                // even after pendingDeleteIds is reset to empty.
                val ids = pendingDeleteIds.value
                scope.launch { markIdsDeleted(app, ids) }
            }
            pendingDeleteIds.value = emptyList()
            bump()
        }

        // Reacts to role changes.
        LaunchedEffect(role.value) { activity.syncServices(role.value) }

        // A bound reference, remembered per activity so AppRoot receives the same function
        // instance across recompositions.
        val onOpenPhoto = remember(activity) { activity::openPhoto }
        // Computed once for the composition's lifetime and shared by both role buttons as the set
        // to check and to request.
        val perms = remember { activity.photoPermissions() }

        AppRoot(
            role = role.value,
            tick = rev.intValue,
            picking = showAlbumPicker.value,
            onChooseSend = remember(activity, perms, sendPermissions) {
                {
                    // When everything is already granted the dialog is skipped and the role is
                    // applied directly, the same steps the grant callback runs.
                    if (activity.hasAll(perms)) {
                        activity.applyRole("send"); role.value = "send"
                    } else sendPermissions.launch(perms)
                }
            },
            onChooseReceive = remember(activity, perms, receivePermissions) {
                {
                    if (activity.hasAll(perms)) {
                        activity.applyRole("receive"); role.value = "receive"
                    } else receivePermissions.launch(perms)
                }
            },
            onScan = remember(scanLauncher) {
                {
                    scanLauncher.launch(
                        ScanOptions().setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                            .setBeepEnabled(false).setOrientationLocked(true)
                    )
                }
            },
            onPairing = remember(activity) { { text -> activity.savePairing(text); bump() } },
            onToggleAutoDelete = remember(app) { { app.prefs.autoDelete = !app.prefs.autoDelete; bump() } },
            onAllFiles = remember(activity) {
                {
                    // Below Android 11 the click does nothing, and allFilesGranted reports true
                    // there; on newer versions isExternalStorageManager is only re-read when this
                    // content recomposes, for example after a bump.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        val i = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                            Uri.parse("package:${activity.packageName}"))
                        activity.startActivity(i)
                    }
                }
            },
            allFilesGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager(),
            autoDeleteAvailable = Build.VERSION.SDK_INT != Build.VERSION_CODES.Q,
            onDeleteSent = remember(scope, app, activity, deleteLauncher) {
                { ids ->
                    scope.launch {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            // Ask for consent through the system dialog; the answer arrives in deleteLauncher.
                            val resolver = activity.contentResolver
                            // Stored before the dialog opens, because the answer arrives later in
                            // deleteLauncher, which reads this value.
                            pendingDeleteIds.value = ids
                            // If building or launching the request throws, the exception is
                            // dropped without a message, and the ids stay pending until the next
                            // consent result clears them.
                            runCatching {
                                deleteLauncher.launch(
                                    IntentSenderRequest.Builder(
                                        MediaStore.createDeleteRequest(resolver, ids.map { it.toContentUri() }).intentSender
                                    ).build()
                                )
                            }
                        } else {
                            // Below Android 11 the items are deleted directly, with no consent
                            // dialog, and the freed byte count is shown in a long toast.
                            val r = deleteSelected(app, ids)
                            Toast.makeText(
                                activity,
                                activity.getString(R.string.freed_bytes, OnDeviceMediaStore.readableSize(r.freedBytes)),
                                Toast.LENGTH_LONG
                            ).show()
                            bump()
                        }
                    }
                }
            },
            onPickSource = remember { { showAlbumPicker.value = true } },
            onPickFiles = remember(pickFilesLauncher) { { pickFilesLauncher.launch(arrayOf("*/*")) } },
            onPickFolder = remember(pickFolderLauncher) { { pickFolderLauncher.launch(null) } },
            onSendPhotos = remember(activity, app) {
                { ids -> showAlbumPicker.value = false; launch { pickMediaWork(activity, app, ids) } }
            },
            onSelectPeer = remember(app, activity) {
                { token -> app.prefs.selectPeer(token); SendService.start(activity); bump() }
            },
            onSourcesSaved = remember(app, scope) {
                { picks ->
                    val changed = app.prefs.sourceBucketIds != picks.map { it.first }
                    // List equality depends on order, so picking buckets [1, 2] when [2, 1] is
                    // stored counts as changed and triggers a save and a sync.
                    if (changed) {
                        app.prefs.setSources(picks)
                        scope.launch { syncSources(app) }
                    }
                    // The picker closes whether or not the sources changed.
                    showAlbumPicker.value = false; bump()
                }
            },
            onPickerBack = remember { { showAlbumPicker.value = false } },
            onOpenPhoto = onOpenPhoto,
            onChangeRole = remember(activity, app) {
                { SendService.stop(activity); ReceiveService.stop(activity); app.prefs.role = "unset"; role.value = "unset" }
            }
        )
    }
}
