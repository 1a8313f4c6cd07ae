/*
 * Draws one album inside a grouped card: a row with cover thumbnail, name, item count and a check
 * when its id is in selected, then a divider and an action row. Tapping the row passes the album
 * to onToggle; the action row passes it to onOpen. The album comes from items by index, while card
 * position is judged against rows, so both lists must line up.
 */
package app.elvarix.phonexfer

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.elvarix.phonexfer.send.Album

/** One grouped-card album row; the row shows a check while selected. */
class AlbumItemContent(
    private val items: List<Album>,
    private val rows: List<*>,
    private val onToggle: (Album) -> Unit,
    private val onOpen: (Album) -> Unit,
    private val selected: List<Long>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val album = items[index]
        // With three rows, index 0 is passed as first, index 2 as last, and index 1 as neither.
        CardSlot(index == 0, index == rows.lastIndex) {
            SettingsRow(
                label = album.name,
                onClick = { onToggle(album) },
                leading = {
                    PhotoThumb(
                        mediaId = album.coverId,
                        modifier = Modifier.size(40.dp),
                    )
                },
                trailing = {
                    if (album.id in selected) {
                        // The check shows only while album.id is found in selected, a linear
                        // search of that list.
                        Icon(
                            Icons.Default.Check,
                            stringResource(R.string.source_unpick),
                            Modifier.size(20.dp),
                            tint = MaterialTheme.colorScheme.primary,
                        )
                    }
                },
                supporting = {
                    Text(
                        stringResource(
                            R.string.source_count,
                            album.count,
                        ),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme
                            .onSurfaceVariant,
                    )
                },
            )
            // The divider sits between the toggle row and the drill-in action inside the same
            // slot.
            CardDivider()
            // Drill into the album.
            ActionRow(
                stringResource(R.string.source_view),
                { onOpen(album) },
            )
        }
    }
}
