/*
 * Draws the sending side of the app as one scrolling list: pairing with a receiver, picking files
 * or folders to send, automatic sync and delete settings, and a ledger of photo records grouped by
 * status. SendRoleScreen takes snapshots of the stored preferences, keyed on `key`. It also
 * collects the live transfer state and three database queries, one per status, so each new
 * emission redraws the list. Typing and switching ledger tabs stay local to the screen, and every
 * other action goes to the caller's callbacks. TransferProgress and PairingField are small helpers
 * used inside the pairing section.
 */
package app.elvarix.phonexfer

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import app.elvarix.phonexfer.data.PhotoRecord

@Composable
fun SendRoleScreen(
    key: Int,
    onScan: () -> Unit,
    onPairing: (String) -> Unit,
    onToggleAutoDelete: () -> Unit,
    onAllFiles: () -> Unit,
    allFilesGranted: Boolean,
    autoDeleteAvailable: Boolean,
    onDeleteSent: (List<Long>) -> Unit,
    onPickSource: () -> Unit,
    onPickFiles: () -> Unit,
    onPickFolder: () -> Unit,
    onSelectPeer: (String) -> Unit,
    onChangeRole: () -> Unit,
) {
    // The application object must be a PhoneXferApp; the cast throws a ClassCastException for any
    // other application class. The screen reads preferences, the transfer flow and the database
    // through it.
    val app = LocalContext.current.applicationContext as PhoneXferApp
    // Preferences are re-read whenever the key changes.
    val destReady = remember(key) { app.prefs.destReady }
    val peers = remember(key) { app.prefs.peers }
    val destToken = remember(key) { app.prefs.destToken }
    val sourceNames = remember(key) { app.prefs.sourceBucketNames }
    val autoDelete = remember(key) { app.prefs.autoDelete }
    val transferState by app.transfer.collectAsState()
    // Both values use plain remember, so they survive recomposition and changes of `key`. They are
    // lost when the screen leaves composition, and the tab then starts again on "pending".
    val pairText = remember { mutableStateOf("") }
    val ledgerTab = remember { mutableStateOf("pending") }
    // Each status has its own query and starts as an empty list until the first emission. Before
    // that, every tab count reads 0 and the empty-ledger text shows.
    val pending by app.db.photos().observeByStatus("pending").collectAsState(emptyList())
    val sent by app.db.photos().observeByStatus("sent").collectAsState(emptyList())
    val deleted by app.db.photos().observeByStatus("deleted").collectAsState(emptyList())
    // Only "sent" and "deleted" are matched explicitly, so any other tab value, including the
    // initial "pending", shows the pending list.
    val rows = when (ledgerTab.value) {
        "sent" -> sent
        "deleted" -> deleted
        else -> pending
    }
    // Only sent records of kind "photo" can be deleted from here. For example, 5 sent records with
    // 3 photos give a list of 3 media ids to onDeleteSent.
    val sentPhotos = sent.filter { it.kind == "photo" }

    PageScaffold(stringResource(R.string.role_send), onChangeRole) { mod ->
        LazyColumn(mod, contentPadding = PaddingValues(bottom = 28.dp)) {
            item {
                SectionHeader(stringResource(R.string.send_step_pair))
            }
            item {
                // When a receiver is ready, there is one row per stored peer. The row whose token
                // equals the stored destination token is marked selected, and tapping a row passes
                // its token to onSelectPeer.
                if (destReady) {
                    peers.forEach { peer ->
                        SettingsRow(
                            label = peer.name.ifEmpty {
                                // A peer with an empty name is labelled with the first 8
                                // characters of its token. A token shorter than 8 characters is
                                // used whole.
                                stringResource(R.string.peer_short, peer.token.take(8))
                            },
                            selected = peer.token == destToken,
                            onClick = { onSelectPeer(peer.token) },
                        )
                    }
                } else {
                    SettingsRow(
                        label = stringResource(R.string.send_no_receiver),
                        description = stringResource(R.string.send_no_receiver_detail),
                    )
                }
                SettingsRow(
                    label = stringResource(R.string.pair_scan),
                    description = stringResource(R.string.send_scan_detail),
                    onClick = onScan,
                )
                PairingField(pairText.value) { pairText.value = it }
                // The apply row appears only once the field holds a non-whitespace character. The
                // text is passed to onPairing exactly as typed, without trimming.
                if (pairText.value.isNotBlank()) {
                    SettingsRow(
                        label = stringResource(R.string.pair_apply),
                        onClick = { onPairing(pairText.value) },
                    )
                }
                // Progress is drawn only while the transfer flow holds a non-null value, and it
                // sits at the end of the pairing section.
                transferState?.let { TransferProgress(it) }
            }
            item {
                SectionHeader(stringResource(R.string.send_step_choose))
            }
            item {
                Text(
                    stringResource(R.string.send_pick_devices_detail),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(horizontal = ROW_PAD, vertical = 4.dp)
                )
            }
            item {
                SettingsRow(
                    label = stringResource(R.string.send_pick_files),
                    description = stringResource(R.string.send_pick_files_detail),
                    onClick = onPickFiles
                )
                SettingsRow(
                    label = stringResource(R.string.send_pick_folders),
                    description = stringResource(R.string.send_pick_folders_detail),
                    onClick = onPickFolder
                )
            }
            item {
                SectionHeader(stringResource(R.string.send_step_auto))
            }
            item {
                Text(
                    stringResource(R.string.send_auto_sync_detail),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(horizontal = ROW_PAD, vertical = 4.dp)
                )
            }
            item {
                SettingsRow(
                    label = stringResource(R.string.auto_buckets),
                    description = if (sourceNames.isEmpty()) {
                        stringResource(R.string.auto_buckets_detail)
                    } else {
                        sourceNames.joinToString(", ")
                    },
                    onClick = onPickSource
                )
                SettingsRow(
                    label = stringResource(R.string.autodelete_title),
                    description = stringResource(R.string.autodelete_why),
                ) {
                    // The switch shows the remembered preference snapshot, so it only moves after
                    // the caller changes `key`. The new checked value is ignored, and
                    // onToggleAutoDelete decides the result. When auto-delete isn't available, the
                    // switch is disabled.
                    Switch(autoDelete, { onToggleAutoDelete() }, enabled = autoDeleteAvailable)
                }
                SettingsRow(
                    label = stringResource(R.string.autodelete_allfiles),
                    description = stringResource(R.string.autodelete_allfiles_detail),
                    onClick = onAllFiles
                ) {
                    // Tapping the row or the switch both call onAllFiles. Once access is granted,
                    // the switch is disabled but the row stays clickable.
                    Switch(allFilesGranted, { onAllFiles() }, enabled = !allFilesGranted)
                }
            }
            item {
                SectionHeader(stringResource(R.string.send_step_delete))
            }
            // The delete step header always shows. The notice under it appears only when
            // auto-delete isn't available.
            if (!autoDeleteAvailable) {
                item {
                    Text(
                        stringResource(R.string.auto_unsupported),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(horizontal = ROW_PAD, vertical = 4.dp)
                    )
                }
            }
            item {
                SectionHeader(stringResource(R.string.ledger_section), largeTop = true)
            }
            // The counts come from the full status lists, so all three tabs show their totals
            // whatever tab is selected.
            item {
                SettingsRow(
                    label = stringResource(R.string.tab_pending),
                    secondary = pending.size.toString(),
                    selected = ledgerTab.value == "pending",
                    onClick = { ledgerTab.value = "pending" }
                )
                SettingsRow(
                    label = stringResource(R.string.tab_sent),
                    secondary = sent.size.toString(),
                    selected = ledgerTab.value == "sent",
                    onClick = { ledgerTab.value = "sent" }
                )
                SettingsRow(
                    label = stringResource(R.string.tab_deleted),
                    secondary = deleted.size.toString(),
                    selected = ledgerTab.value == "deleted",
                    onClick = { ledgerTab.value = "deleted" }
                )
            }
            // The bulk delete row appears only on the sent tab and only when at least one sent
            // record is a photo.
            if (ledgerTab.value == "sent" && sentPhotos.isNotEmpty()) {
                item {
                    SettingsRow(
                        label = stringResource(R.string.send_delete_sent),
                        description = stringResource(R.string.send_delete_sent_detail),
                        onClick = { onDeleteSent(sentPhotos.map { it.mediaId }) }
                    )
                }
            }
            if (rows.isEmpty()) {
                item {
                    Text(
                        stringResource(R.string.ledger_empty),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(horizontal = ROW_PAD, vertical = 4.dp)
                    )
                }
            } else {
                // Rows are keyed by mediaId so the list keeps item identity as the data changes.
                // LazyColumn requires each key to be unique within the list shown.
                itemsIndexed(rows, key = { _, row -> row.mediaId }) { _, photo ->
                    PhotoRow(photo)
                }
            }
        }
    }
}

@Composable
private fun TransferProgress(transfer: Transfer) {
    SettingsRow(
        stringResource(
            if (transfer.hashing) R.string.xfer_checking else R.string.notify_sending,
            transfer.name
        )
    ) {
        LinearProgressIndicator(
            progress = { transfer.fraction },
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp)
        )
    }
}

@Composable
private fun PairingField(value: String, onValueChange: (String) -> Unit) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 44.dp).padding(horizontal = ROW_PAD),
        verticalAlignment = Alignment.CenterVertically
    ) {
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = MaterialTheme.typography.bodyLarge.copy(color = MaterialTheme.colorScheme.onSurface),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            singleLine = true,
            cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
            decorationBox = { field ->
                // Hint is shown only while the field is empty.
                if (value.isEmpty()) {
                    Text(
                        stringResource(R.string.pair_hint),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyLarge
                    )
                }
                field()
            }
        )
    }
}
