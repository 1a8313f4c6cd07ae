/*
 * Shows a single SectionCard row whose label tells whether albums are still loading or none were
 * found.
 */
package app.elvarix.phonexfer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.elvarix.phonexfer.send.Album

/** Empty / loading state still reads as a card. */
class AlbumEmptyItem(
    private val albums: List<Album>?,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SectionCard {
            SettingsRow(
                label = if (albums == null) {
                    // Null is read as still loading; any non-null list falls to the empty label
                    // below.
                    stringResource(R.string.source_loading)
                } else {
                    stringResource(R.string.source_empty)
                },
            )
        }
    }
}
