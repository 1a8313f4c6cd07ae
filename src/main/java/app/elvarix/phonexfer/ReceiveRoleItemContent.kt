/*
 * Draws one lazy-grid cell of received folders by taking the folder at the cell's index and
 * showing its card in a CardSlot that knows whether it is first or last.
 */
package app.elvarix.phonexfer

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import app.elvarix.phonexfer.receive.Inbox
import app.elvarix.phonexfer.receive.InboxFolder

class ReceiveRoleItemContent(
    private val items: List<InboxFolder>,
    private val inbox: MutableState<Inbox>,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, i: Int) {
        val folder = items[i]
        CardSlot(
            isFirst = i == 0,
            isLast = i == inbox.value.folders.lastIndex,
        ) {
            FolderCardContent(folder)
        }
    }
}
