package app.elvarix.phonexfer

import androidx.compose.foundation.lazy.grid.LazyGridItemScope

import app.elvarix.phonexfer.receive.Inbox
import app.elvarix.phonexfer.receive.InboxFolder

class ReceiveRoleItemContent(
    private val items: List<InboxFolder>,
    private val inbox: androidx.compose.runtime.MutableState<Inbox>,
) : @androidx.compose.runtime.Composable (LazyGridItemScope, Int) -> Unit {
    @androidx.compose.runtime.Composable
    override fun invoke(scope: LazyGridItemScope, i: Int) {
        // Indexing throws if the index runs past the captured list.
        val folder = items[i]
        CardSlot(
            isFirst = i == 0,
            isLast = i == inbox.value.folders.lastIndex,
        ) {
            FolderCardContent(folder)
        }
    }
}
