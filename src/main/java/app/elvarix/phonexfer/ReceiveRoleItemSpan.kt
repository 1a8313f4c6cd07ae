/*
 * Lets a span rule that needs the folder serve as the index-only span lookup a lazy grid calls,
 * looking up items[i] and passing the scope through unchanged.
 */
package app.elvarix.phonexfer

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import app.elvarix.phonexfer.receive.InboxFolder

class ReceiveRoleItemSpan(
    private val span: (LazyGridItemSpanScope, Int, InboxFolder) -> GridItemSpan,
    private val items: List<InboxFolder>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, i: Int): GridItemSpan =
        span(scope, i, items[i])
}
