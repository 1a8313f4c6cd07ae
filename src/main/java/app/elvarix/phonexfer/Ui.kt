package app.elvarix.phonexfer

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForwardIos
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Laptop
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LargeTopAppBar
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.elvarix.phonexfer.data.PhotoRecord
import app.elvarix.phonexfer.send.Thumbs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Root composable, the screen scaffolds and the shared grouped-list widgets. */

/** Card inset from the screen edge ([EDGE]) and row padding inside a card ([ROW_PAD]).
 *  [TEXT_INSET] is their sum, so section headers and footers line up with the rows' text. */
val EDGE = 16.dp
val ROW_PAD = 16.dp
/**
 * With 16dp and 16dp this comes to 32dp, which is where row text begins: the card edge plus the
 * row's start padding.
 */
private val TEXT_INSET = EDGE + ROW_PAD

val THUMB_SIDE = 96.dp

private val CARD_RADIUS = 10.dp
private val ROW_MIN = 44.dp

/** Shows the source-album picker while [picking], otherwise the screen for [role]. */
@Composable
fun AppRoot(
    role: String, // "send", "receive", anything else = choose
    tick: Int, // refresh counter; the saved sources are re-read when it changes
    picking: Boolean, // shows the source-album picker
    onChooseSend: () -> Unit,
    onChooseReceive: () -> Unit,
    onScan: () -> Unit,
    onPairing: (String) -> Unit,
    onToggleAutoDelete: () -> Unit,
    onAllFiles: () -> Unit,
    allFilesGranted: Boolean,
    autoDeleteAvailable: Boolean,
    onDeleteSent: (List<Long>) -> Unit,
    onPickSource: () -> Unit, // open the source-album picker overlay
    onPickFiles: () -> Unit,
    onPickFolder: () -> Unit,
    onSendPhotos: (List<Long>) -> Unit,
    onSelectPeer: (String) -> Unit,
    onSourcesSaved: (List<Pair<Long, String>>) -> Unit,
    onPickerBack: () -> Unit,
    onOpenPhoto: (Long) -> Unit,
    onChangeRole: () -> Unit
) {
    // The cast assumes the application object is PhoneXferApp. Any other Application subclass
    // throws a ClassCastException here.
    val app = LocalContext.current.applicationContext as PhoneXferApp
    AppTheme {
    // The picker takes over the whole screen whatever the role is. The role screens are only shown
    // once it is closed.
    if (picking) {
        // Keyed on tick, so the saved source albums are read again each time the counter changes.
        // Otherwise the picker would keep showing the list from its first composition.
        val sources = remember(tick) { app.prefs.sourceBucketIds }
        SourcePickerScreen(sources, onSourcesSaved, onSendPhotos, onPickerBack)
    } else when (role) {
        "send" -> SendRoleScreen(
            tick, onScan, onPairing, onToggleAutoDelete, onAllFiles, allFilesGranted,
            autoDeleteAvailable, onDeleteSent, onPickSource, onPickFiles,
            onPickFolder, onSelectPeer, onChangeRole
        )
        "receive" -> ReceiveRoleScreen(tick, onOpenPhoto, onChangeRole)
        else -> RoleScreen(onChooseSend, onChooseReceive)
    }
    } // AppTheme
}

/** The role-choice screen: a headline over one card holding the two roles. */
@Composable
private fun RoleScreen(onChooseSend: () -> Unit, onChooseReceive: () -> Unit) {
    Box(
        Modifier.fillMaxSize()
            .background(MaterialTheme.colorScheme.surface)
            .verticalScroll(rememberScrollState())
    ) {
        // The screen has no top bar, so the 64dp top padding stands in for one. The column sits
        // inside a vertical scroll so a large font can still reach the second role.
        Column(Modifier.fillMaxWidth().padding(top = 64.dp)) {
            Text(
                stringResource(R.string.choose_role),
                modifier = Modifier.padding(
                    start = TEXT_INSET, end = TEXT_INSET, bottom = 24.dp
                ),
                style = MaterialTheme.typography.headlineLarge
            )
            SectionCard {
                SettingsRow(
                    label = stringResource(R.string.role_send),
                    chevron = true, onClick = onChooseSend
                )
                CardDivider()
                SettingsRow(
                    label = stringResource(R.string.role_receive),
                    chevron = true, onClick = onChooseReceive
                )
            }
        }
    }
}

/** The content screens' scaffold: a large title that collapses as the body scrolls; the role
 *  switch sits in the top bar's action slot. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PageScaffold(
    title: String,
    onChangeRole: () -> Unit,
    body: @Composable (Modifier) -> Unit
) {
    // This behaviour is passed both to the Scaffold's nestedScroll and to the app bar. The title
    // collapses only if the body scrolls inside this Scaffold.
    val scrollBehavior = TopAppBarDefaults.exitUntilCollapsedScrollBehavior()
    Scaffold(
        modifier = Modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
        topBar = {
            LargeTopAppBar(
                title = { Text(title) },
                actions = {
                    IconButton(onClick = onChangeRole) {
                        Icon(Icons.Default.MoreVert, contentDescription = null)
                    }
                },
                scrollBehavior = scrollBehavior
            )
        }
    ) { padding -> body(Modifier.padding(padding).fillMaxSize()) }
}

/** Shared frame for the sub-screens: title bar with a back button in the nav slot, plus a
 *  bottom bar. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SubScaffold(
    title: String,
    onBack: () -> Unit,
    bottomBar: @Composable () -> Unit,
    body: @Composable (Modifier) -> Unit
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                }
            )
        },
        bottomBar = bottomBar
    ) { padding -> body(Modifier.padding(padding).fillMaxSize()) }
}

/** A small grey section label that sits outside/above its card, aligned with the rows' text.
 *  [largeTop] leaves a taller gap above it, to set a new part of the page apart. */
@Composable
fun SectionHeader(text: String, largeTop: Boolean = false) {
    Text(
        text,
        modifier = Modifier.padding(
            start = TEXT_INSET, top = if (largeTop) 44.dp else 28.dp, end = TEXT_INSET, bottom = 7.dp
        ),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
    )
}

/** Grey explanation under a card (per-section commentary); aligned with the text inset. */
@Composable
fun SectionFooter(text: String) {
    Text(
        text,
        modifier = Modifier.padding(
            start = TEXT_INSET, top = 7.dp, end = TEXT_INSET
        ),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
    )
}

/** Inset rounded card grouping rows; dividers between rows are added by the caller. */
@Composable
fun SectionCard(content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxWidth()
            .padding(horizontal = EDGE)
            .clip(RoundedCornerShape(CARD_RADIUS))
            .background(MaterialTheme.colorScheme.surfaceContainer)
    ) { content() }
}

/** One slot of a grouped card: top/bottom corners rounded only at the group's edges, with an
 *  inset hairline divider below unless it is [isLast]. */
@Composable
fun CardSlot(isFirst: Boolean, isLast: Boolean, content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxWidth()
            .padding(horizontal = EDGE)
            .clip(slotShape(isFirst, isLast))
            .background(MaterialTheme.colorScheme.surfaceContainer)
    ) {
        content()
        // The last slot draws no divider, so there is no hairline against the group's rounded
        // bottom edge.
        if (!isLast) CardDivider()
    }
}

/**
 * Only the outer corners of a group are rounded. A group of one slot, with both flags true, gets
 * all four corners. Middle slots are square so that stacked slots read as one card.
 */
private fun slotShape(first: Boolean, last: Boolean): Shape {
    val topRadius = if (first) CARD_RADIUS else 0.dp
    val bottomRadius = if (last) CARD_RADIUS else 0.dp
    return RoundedCornerShape(
        topStart = topRadius,
        topEnd = topRadius,
        bottomEnd = bottomRadius,
        bottomStart = bottomRadius
    )
}

/** Hairline between rows in a card, inset by [ROW_PAD] at the start. */
@Composable
fun CardDivider() {
    HorizontalDivider(
        modifier = Modifier.padding(start = ROW_PAD),
        thickness = Dp.Hairline,
        color = MaterialTheme.colorScheme.outlineVariant
    )
}

/** A setting/info row with optional leading/trailing slots, a secondary value and an optional
 *  chevron; [description] (a detail line) and then [supporting] go under [label], and
 *  [selected] draws a check mark at the end. The row is tappable only when [onClick] is
 *  non-null. */
@Composable
fun SettingsRow(
    label: String,
    secondary: String? = null,
    chevron: Boolean = false,
    onClick: (() -> Unit)? = null,
    description: String? = null,
    selected: Boolean = false,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    supporting: (@Composable () -> Unit)? = null
) {
    Row(
        modifier = Modifier.fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .heightIn(min = ROW_MIN)
            .padding(horizontal = ROW_PAD, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 12dp gap only appears when a leading slot exists, so rows without one start their
        // text right at ROW_PAD.
        if (leading != null) {
            leading()
            Spacer(Modifier.width(12.dp))
        }
        // The weighted column takes all the space left over. This pushes secondary, trailing and
        // chevron to the end of the row.
        Column(Modifier.weight(1f)) {
            // The label may wrap over several lines.
            Text(label, style = MaterialTheme.typography.bodyLarge)
            if (description != null) {
                Text(
                    description,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            supporting?.invoke()
        }
        if (secondary != null) {
            // Single-line value.
            Text(
                text = secondary,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge,
                maxLines = 1
            )
        }
        if (trailing != null) trailing()
        if (selected) {
            Icon(
                Icons.Default.Check, contentDescription = null,
                modifier = Modifier.padding(start = 8.dp).size(20.dp),
                tint = MaterialTheme.colorScheme.primary
            )
        }
        if (chevron) {
            Icon(
                Icons.AutoMirrored.Filled.ArrowForwardIos,
                contentDescription = null,
                modifier = Modifier.padding(start = 8.dp).size(13.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/** A row-wide action in the accent colour; the error colour when [destructive], muted when
 *  disabled. */
@Composable
fun ActionRow(
    label: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    destructive: Boolean = false
) {
    val color = when {
        // The disabled check comes first, so a disabled destructive row shows muted and not in the
        // error colour.
        !enabled -> MaterialTheme.colorScheme.onSurfaceVariant
        destructive -> MaterialTheme.colorScheme.error
        else -> MaterialTheme.colorScheme.primary
    }
    Row(
        modifier = Modifier.fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick)
            .heightIn(min = ROW_MIN)
            .padding(horizontal = ROW_PAD, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = color, style = MaterialTheme.typography.bodyLarge)
    }
}

/** The green settings switch used for in-row toggles. */
@Composable
fun RowSwitch(checked: Boolean, enabled: Boolean, onCheckedChange: () -> Unit) {
    Switch(
        checked = checked, onCheckedChange = { onCheckedChange() }, enabled = enabled,
        colors = SwitchDefaults.colors(
            // White thumb on the green track when checked.
            checkedThumbColor = Color.White,
            checkedTrackColor = switchOnColor(),
            checkedBorderColor = switchOnColor()
        )
    )
}

/** Full-width primary button: accent-filled when [enabled], tonal grey otherwise. It stays
 *  tappable either way. */
@Composable
fun PrimaryButton(label: String, onClick: () -> Unit, enabled: Boolean = true) {
    Button(
        onClick = onClick, modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = if (enabled) ButtonDefaults.buttonColors()
        else ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant,
            contentColor = MaterialTheme.colorScheme.primary
        )
    ) {
        Text(label, style = MaterialTheme.typography.labelLarge)
    }
}

/** One discovered peer, with a trailing checkmark when [active]. */
@Composable
fun PeerRow(peer: Peer, active: Boolean, onClick: () -> Unit) {
    SettingsRow(
        label = peer.name.ifBlank { peer.host },
        supporting = {
            Text(
                stringResource(R.string.listening, peer.host, peer.port),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        },
        leading = { Icon(Icons.Default.Laptop, contentDescription = null) },
        trailing = {
            if (active) Icon(
                Icons.Default.Check, contentDescription = stringResource(R.string.peer_active),
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.primary
            )
        },
        onClick = onClick
    )
}

/** Segmented tab strip: equal-width cells on a grey track, the selected one raised in the card
 *  colour. Labels stay on one line. */
@Composable
fun SegmentedTabs(options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth()
            .padding(horizontal = EDGE)
            .clip(RoundedCornerShape(9.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(2.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top
    ) {
        for ((key, label) in options) {
            // A selected key that matches no option leaves every cell unhighlighted.
            val isSelected = key == selected
            Box(
                modifier = Modifier.weight(1f)
                    .clip(RoundedCornerShape(7.dp))
                    .background(
                        if (isSelected) MaterialTheme.colorScheme.surfaceContainer
                        else Color.Transparent
                    )
                    .clickable { onSelect(key) }
                    .padding(vertical = 7.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = label,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1
                )
            }
        }
    }
}

/** One curated-list row: a 40dp thumbnail slot (photo thumb, or a file-type icon) leading the
 *  name, then muted album + size and any last error. */
@Composable
fun PhotoRow(row: PhotoRecord) {
    SettingsRow(
        label = row.displayName,
        leading = {
            if (row.kind == "photo")
                PhotoThumb(
                    row.mediaId, Modifier.size(40.dp)
                )
            else
                Icon(
                    Icons.AutoMirrored.Filled.InsertDriveFile,
                    contentDescription = stringResource(R.string.pick_files),
                    modifier = Modifier.size(40.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
        },
        supporting = {
            Text(
                if (row.album.isBlank()) stringResource(R.string.photo_meta, row.size / 1024)
                else stringResource(R.string.photo_meta_album, row.album, row.size / 1024),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
            val lastError = row.lastError
            if (!lastError.isNullOrBlank()) {
                Text(
                    lastError, color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 2
                )
            }
        }
    )
}

/** A thumbnail loaded off the main thread; a flat surface-variant tile stands in until it
 *  arrives. [onClick] (optional) makes the tile tappable. */
@Composable
fun PhotoThumb(
    mediaId: Long, modifier: Modifier, onClick: (() -> Unit)? = null,
    contentDescription: String? = null, shape: Shape = RoundedCornerShape(6.dp)
) {
    val context = LocalContext.current
    var bitmap by remember(mediaId) { mutableStateOf<Bitmap?>(null) }
    // Keyed on mediaId, so a recycled tile cancels the old load and starts a new one. The bitmap
    // state is keyed the same way, which resets it to null and shows the placeholder instead of
    // the previous photo.
    LaunchedEffect(mediaId) {
        // The thumbnail is decoded on the IO dispatcher so a slow read never stalls composition. A
        // null result leaves the grey placeholder in place.
        bitmap = withContext(Dispatchers.IO) { Thumbs.load(context, mediaId) }
    }
    // Clipping comes before clickable so the ripple and the hit area follow the rounded shape and
    // don't spill into the square corners.
    val base = if (onClick != null) modifier.clip(shape).clickable(onClick = onClick)
               else modifier.clip(shape)
    // Copied into a local so the null check and the use read the same value, since the delegated
    // state could change between them.
    val loaded = bitmap
    if (loaded == null) Box(base.background(MaterialTheme.colorScheme.surfaceVariant))
    else Image(
        bitmap = loaded.asImageBitmap(), contentDescription = contentDescription,
        modifier = base, contentScale = ContentScale.Crop
    )
}
