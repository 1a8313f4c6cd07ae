package app.elvarix.phonexfer

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.elvarix.phonexfer.send.Album

/**
 * Bottom save bar: selection-aware label with the number of chosen
 * albums and their total item count.
 */
class AlbumSaveBar(
    private val chosen: List<Album>,
    private val onSave: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        PrimaryButton(
            if (chosen.isEmpty()) {
                stringResource(R.string.source_save_none)
            } else {
                // The total is the sum of each album's item count, for example albums of 12 and 30
                // give 42.
                val total = chosen.sumOf { it.count }
                stringResource(R.string.source_save, chosen.size, total)
            },
            onSave,
        )
    }
}
