/*
 * Shows the receive role. The screen polls a persisted received counter each second, and each
 * change of that counter reloads the inbox on the IO dispatcher into a state holder. The pairing
 * string is encoded from the stored token, the current IPv4 address and the stored port, and its
 * QR bitmap is cached until that string changes. Everything is laid out in one lazy grid: the wide
 * helper stretches headers, cards and folder rows across every column, while recent photos fill
 * single cells. Until the first inbox read returns, the empty-inbox branch is shown.
 */
package app.elvarix.phonexfer

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.elvarix.phonexfer.net.NetworkGate
import app.elvarix.phonexfer.protocol.Pairing
import app.elvarix.phonexfer.receive.Inbox
import app.elvarix.phonexfer.receive.InboxFolder
import app.elvarix.phonexfer.receive.InboxQuery
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// "Receive on this phone" role screen: this phone's IP and received count, the pairing QR and
// code, then the folders photos are received into, plus the most recently received photos.

private const val RECENT_LIMIT = 60

@Composable
fun ReceiveRoleScreen(screenKey: Int, onOpenPhoto: (Long) -> Unit, onChangeRole: () -> Unit) {
    val ctx = LocalContext.current
    // The application object must be PhoneXferApp, or the cast throws ClassCastException. Its
    // prefs supply the counter, token and port used below.
    val app = ctx.applicationContext as PhoneXferApp

    // Poll the received count once a second.
    val receivedCount = remember { mutableIntStateOf(app.prefs.receivedCount) }
    // Keyed on screenKey, so a new key cancels and restarts the loop. Leaving the screen cancels
    // it too.
    LaunchedEffect(screenKey) {
        // Writing an unchanged value is not a state change, so the inbox effect below restarts
        // only when the count really moves, for example from 5 to 6.
        while (true) { receivedCount.intValue = app.prefs.receivedCount; delay(1000) }
    }

    // Re-read the inbox whenever the received count changes.
    val inbox = remember { mutableStateOf(Inbox(emptyList(), emptyList())) }
    // Also runs once on first composition. If the count changes mid-read, the running read is
    // cancelled and a fresh one starts.
    LaunchedEffect(receivedCount.intValue) {
        inbox.value = withContext(Dispatchers.IO) { InboxQuery.read(ctx, RECENT_LIMIT) }
    }

    // Read on every recomposition. With no address, the dash is both shown and encoded into the
    // pairing string.
    val ip = NetworkGate.localIpv4() ?: "—"
    val code = Pairing(app.prefs.receiveToken, ip, app.prefs.receivePort).encode()
    // The QR is rebuilt only when the encoded string differs, such as after the IP changes.
    val bitmap = remember(code) { qrImage(code) }

    PageScaffold(stringResource(R.string.role_receive), onChangeRole) { modifier ->
        // One adaptive grid carries the whole page: text blocks, the QR, the code and the folders
        // take full-width cells, recent photos are single cells.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(THUMB_SIDE),
            modifier = modifier,
            contentPadding = PaddingValues(bottom = 28.dp),
        ) {
            // Adaptive columns fit as many cells as the THUMB_SIDE minimum width allows, so a
            // 400dp grid with a 100dp minimum gets four. Each wide cell spans all of them.
            wide { ReceiveIpHeader(app, ip, receivedCount) }
            wide { ReceivePairingTitle() }
            wide { ReceivePairingIntro() }
            wide { ReceiveQrCard(bitmap) }
            wide { ReceiveCodeText(code) }

            val folders = inbox.value.folders
            // Folders are empty both before the first read finishes and when nothing has been
            // received, so both cases show the help text.
            if (folders.isEmpty()) {
                wide { ReceiveApproveHelp() }
                wide { ReceiveEmptyHint() }
            } else {
                wide { ReceiveFoldersLabel() }
                // Labels serve as item keys, so they must be distinct, because Compose rejects
                // duplicate keys in one lazy grid. Each row's content comes from
                // ReceiveRoleItemContent, invoked with the item scope and index.
                itemsIndexed(folders, key = { _, f -> f.label },
                    span = { _, _ -> GridItemSpan(maxLineSpan) }) { index, _ ->
                    ReceiveRoleItemContent(folders, inbox)(this, index)
                }
                wide { ReceiveRecentLabel() }
                val recent = inbox.value.recent
                // Photo ids are keys and must be unique. The query was given RECENT_LIMIT, and the
                // photos appear only when at least one folder exists.
                items(recent, key = { it }) { id ->
                    ReceiveRecentTile(id, onOpenPhoto)
                }
            }
        }
    }
}

/** Places [content] in a full-span grid cell — the escape hatch from the adaptive columns. */
private fun LazyGridScope.wide(content: @Composable () -> Unit) {
    // maxLineSpan equals the current column count, so the cell fills the row at any width: four
    // columns give a span of four.
    item(span = { GridItemSpan(maxLineSpan) }) { content() }
}

/** This phone's address and port, and how many items it has received so far. */
@Composable
private fun ReceiveIpHeader(app: PhoneXferApp, ip: String, receivedCount: MutableIntState) {
    Column {
        SectionHeader(stringResource(R.string.receive_this_phone))
        SectionCard {
            // The port is read from prefs at composition time rather than observed, so it updates
            // only when this row recomposes.
            SettingsRow(label = stringResource(R.string.listening, ip, app.prefs.receivePort))
            CardDivider()
            // Reading intValue here ties the row to the once-a-second poll.
            SettingsRow(
                label = stringResource(R.string.receive_count),
                secondary = receivedCount.intValue.toString()
            )
        }
    }
}

@Composable
private fun ReceivePairingTitle() {
    SectionHeader(stringResource(R.string.receive_pair_title))
}

@Composable
private fun ReceivePairingIntro() {
    SectionFooter(stringResource(R.string.receive_pair_intro))
}

/** The pairing QR, centred in a card. */
@Composable
private fun ReceiveQrCard(bitmap: ImageBitmap) {
    // The padding sits outside the card, separating it from the intro text above.
    Box(Modifier.padding(top = 12.dp)) {
        SectionCard {
            Box(Modifier.fillMaxWidth().padding(ROW_PAD), contentAlignment = Alignment.Center) {
                // The bitmap is scaled into a fixed 220dp square whatever its pixel size.
                Image(bitmap, stringResource(R.string.receive_qr), Modifier.size(220.dp))
            }
        }
    }
}

/** The pairing code as selectable text, for typing or pasting on the sending phone. */
@Composable
private fun ReceiveCodeText(code: String) {
    // SelectionContainer lets the user long-press and copy the code.
    SelectionContainer(Modifier.fillMaxWidth().padding(horizontal = EDGE, vertical = 12.dp)) {
        Text(
            code,
            modifier = Modifier.fillMaxWidth(),
            fontFamily = FontFamily.Monospace,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

@Composable
private fun ReceiveApproveHelp() {
    SectionFooter(stringResource(R.string.receive_approve_help))
}

@Composable
private fun ReceiveEmptyHint() {
    SectionFooter(stringResource(R.string.receive_empty))
}

@Composable
private fun ReceiveFoldersLabel() {
    SectionHeader(stringResource(R.string.receive_folders))
}

/** One inbox folder: its label and how many items it holds. */
@Composable
internal fun FolderCardContent(folder: InboxFolder) {
    // The count is formatted into the source_count string resource.
    SettingsRow(
        label = folder.label,
        secondary = stringResource(R.string.source_count, folder.count),
        leading = {
            Icon(Icons.Default.Folder, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    )
}

@Composable
private fun ReceiveRecentLabel() {
    SectionHeader(stringResource(R.string.receive_recent))
}

/** A recently received photo; tapping opens it. */
@Composable
private fun ReceiveRecentTile(id: Long, onOpenPhoto: (Long) -> Unit) {
    // The 1dp padding leaves a gap between neighbouring tiles, and the 1:1 aspect ratio makes each
    // tile as tall as its cell is wide.
    PhotoThumb(
        id, Modifier.padding(1.dp).aspectRatio(1f), onClick = { onOpenPhoto(id) },
        contentDescription = stringResource(R.string.receive_open_photo)
    )
}
