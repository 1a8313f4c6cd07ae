package app.elvarix.phonexfer

import app.elvarix.phonexfer.receive.InboxFolder

class ReceiveRoleItemContentType(
    private val items: List<InboxFolder>,
) : (Int) -> Any? {
    // Items carry no content type; the lookup only checks the index.
    override fun invoke(i: Int): Any? {
        // Indexing still throws on an out-of-range index, even though every item gets the same
        // null type.
        items[i]
        return null
    }
}
