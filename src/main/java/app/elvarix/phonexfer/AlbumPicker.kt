package app.elvarix.phonexfer

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.elvarix.phonexfer.send.Album
import app.elvarix.phonexfer.send.MediaStoreAlbums

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val PREVIEW_LIMIT = 300

/**
 * Source picker: the album list with a checkbox per album, or one album's photos once it
 * has been opened.
 *
 * [selectedIds] are the album ids already chosen, seeding the checkboxes. [onSave] receives
 * the checked albums as `(albumId, albumName)` pairs. [onSendPhotos] is handed to the album
 * photo view. [onBack] leaves the picker without saving anything.
 */
@Composable
fun SourcePickerScreen(
    selectedIds: List<Long>,
    onSave: (List<Pair<Long, String>>) -> Unit,
    onSendPhotos: (List<Long>) -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    var albums by remember { mutableStateOf<List<Album>?>(null) }
    var selectedAlbum by remember { mutableStateOf<Album?>(null) }
    // Seeded once from selectedIds; later changes to selectedIds are not picked up, so edits in
    // the picker survive recomposition.
    val pickedIds = remember { selectedIds.toMutableStateList() }

    LaunchedEffect(Unit) {
        // Loaded once per entry into the picker; albums stays null until this finishes.
        albums = withContext(Dispatchers.IO) { loadAlbums(context) }
    }

    // Toggle by removal: remove returns false when the id was not checked, so the id is added
    // instead; a single list keeps each id at most once.
    val toggle = { album: Album ->
        if (!pickedIds.remove(album.id)) pickedIds.add(album.id)
    }

    // null → album list, not-null → that album's photos.
    val current = selectedAlbum
    if (current == null) {
        AlbumList(
            albums = albums,
            selectedIds = pickedIds,
            onToggle = toggle,
            onOpenAlbum = { selectedAlbum = it },
            onConfirm = {
                onSave(albums.orEmpty().filter { it.id in pickedIds }.map { it.id to it.name })
            },
            onBack = onBack,
        )
    } else {
        // Read on every recomposition, so the photo view's checkbox follows toggles made there.
        val itemChecked = current.id in pickedIds
        AlbumPhotos(
            album = current,
            itemChecked = itemChecked,
            onToggleItem = { toggle(current) },
            onSend = onSendPhotos,
            onClose = { selectedAlbum = null },
        )
    }
}

/** Bottom bar with the surface background and the shared `EDGE` inset around [content]. */
@Composable
private fun ActionBar(content: @Composable () -> Unit) {
    Box(
        Modifier
            .background(MaterialTheme.colorScheme.surface)
            .fillMaxWidth()
            .padding(EDGE),
        contentAlignment = Alignment.TopStart,
    ) { content() }
}

/** Every album with a checkbox row, and a save bar for the checked ones. */
@Composable
private fun AlbumList(
    albums: List<Album>?,
    selectedIds: List<Long>,
    onToggle: (Album) -> Unit,
    onOpenAlbum: (Album) -> Unit,
    onConfirm: () -> Unit,
    onBack: () -> Unit,
) {
    // Back from the album list leaves the picker without saving, like the toolbar back.
    BackHandler(onBack = onBack)
    // Recomputed from pickedIds each time, so the save bar reflects the current checks.
    val chosen = albums.orEmpty().filter { album -> album.id in selectedIds }
    val rows = albums.orEmpty()
    SubScaffold(
        title = stringResource(R.string.source_pick_title),
        onBack = onBack,
        bottomBar = {
            ActionBar {
                AlbumSaveBar(
                    chosen = chosen,
                    onSave = onConfirm,
                )()
            }
        },
    ) { modifier ->
        LazyColumn(
            modifier = modifier,
            contentPadding = PaddingValues(top = EDGE, bottom = EDGE),
        ) {
            // Shown both while loading (albums null) and when the device has no albums;
            // AlbumEmptyItem is handed the null to tell the two apart.
            if (albums == null || rows.isEmpty()) item { AlbumEmptyItem(albums)(this) }
            itemsIndexed(rows, key = { _, a -> a.id }) { index, _ ->
                AlbumItemContent(rows, rows, onToggle, onOpenAlbum, selectedIds)(this, index)
            }
        }
    }
}

/**
 * One album's photo thumbnails in a grid.
 * Back returns to the album list.
 */
@Composable
private fun AlbumPhotos(
    album: Album,
    itemChecked: Boolean,
    onToggleItem: () -> Unit,
    onSend: (List<Long>) -> Unit,
    onClose: () -> Unit,
) {
    // Back here returns to the album list instead of leaving the picker.
    BackHandler(onBack = onClose)
    val context = LocalContext.current
    // Keyed by album.id so another album starts with an empty grid instead of showing the previous
    // album's photos while loading.
    val ids = remember(album.id) { mutableStateOf<List<Long>>(emptyList()) }
    // Photos picked in this view; reset whenever another album is opened.
    val picked = remember(album.id) { mutableStateListOf<Long>() }
    // Restarts when the album changes; the load runs on IO so the main thread is not blocked by
    // the query.
    LaunchedEffect(album.id) {
        ids.value = withContext(Dispatchers.IO) { MediaStoreAlbums.photoIds(context, album.id, PREVIEW_LIMIT) }
    }
    SubScaffold(
        title = album.name, onBack = onClose,
        bottomBar = { ActionBar { albumPhotosActions(picked, onSend, itemChecked, onToggleItem, album) } },
    ) { modifier ->
        LazyVerticalGrid(
            // Adaptive column count based on the thumbnail size.
            columns = GridCells.Adaptive(THUMB_SIDE),
            modifier = modifier,
            contentPadding = PaddingValues(bottom = EDGE),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // The header spans the full row whatever the adaptive column count.
            item(span = { GridItemSpan(maxLineSpan) }) { albumHeader(album) }
            // Photo ids are the keys, so an id must appear only once in the list.
            val photoIds = ids.value
            itemsIndexed(photoIds, key = { _, id -> id }) { index, _ ->
                AlbumPhotoItem(photoIds, index, picked)
            }
        }
    }
}

/** The opened album's name and how many items it holds, above its photo grid. */
@Composable
private fun albumHeader(album: Album) {
    Column(Modifier.padding(horizontal = EDGE, vertical = 12.dp)) {
        Text(album.name, style = MaterialTheme.typography.titleMedium)
        Text(
            stringResource(R.string.source_count, album.count),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * The photo view's bottom bar: a switch that adds this album to (or removes it from) the
 * watched sources, and a button that sends the [picked] photos, inert while none is picked.
 */
@Composable
private fun albumPhotosActions(
    picked: List<Long>,
    onSend: (List<Long>) -> Unit,
    itemChecked: Boolean,
    onToggleItem: () -> Unit,
    album: Album,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.source_watch_album, album.name),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyLarge,
            )
            RowSwitch(itemChecked, enabled = true, onCheckedChange = onToggleItem)
        }
        PrimaryButton(
            stringResource(R.string.source_send_picked, picked.size),
            { if (picked.isNotEmpty()) onSend(picked.toList()) },
            enabled = picked.isNotEmpty(),
        )
    }
}
