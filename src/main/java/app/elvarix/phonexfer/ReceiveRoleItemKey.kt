/*
 * Turns a grid index into a key by handing the index and the folder at it to the supplied key
 * function.
 */
package app.elvarix.phonexfer

import app.elvarix.phonexfer.receive.InboxFolder

class ReceiveRoleItemKey(
    private val key: (Int, InboxFolder) -> Any,
    private val items: List<InboxFolder>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
