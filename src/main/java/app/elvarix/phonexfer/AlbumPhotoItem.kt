/*
 * Each tile toggles a photo id in a caller-owned snapshot list when clicked and overlays a check
 * icon while that id is in the list, so tiles sharing one list show the same selection.
 */
package app.elvarix.phonexfer

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * A photo grid tile; a picked photo gets a tinted check in the
 * top-end corner of the image.
 */
@Composable
internal fun LazyGridItemScope.AlbumPhotoItem(
    items: List<Long>,
    index: Int,
    picked: SnapshotStateList<Long>,
) {
    // Index must lie within items, or this throws.
    val id = items[index]
    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .clickable {
                // Adds only when absent, so taps never duplicate an id: picked [5], tapping id 5
                // gives [], tapping again gives [5].
                if (picked.contains(id)) picked.remove(id)
                else picked.add(id)
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // Drawn first so the check icon paints above it.
        PhotoThumb(id, Modifier.fillMaxSize())
        // Reading picked during composition makes changes to the list recompose this tile.
        if (id in picked) {
            Icon(
                imageVector = Icons.Default.CheckCircle,
                contentDescription = stringResource(R.string.picked_photo),
                tint = MaterialTheme.colorScheme.primary,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(4.dp),
            )
        }
    }
}
