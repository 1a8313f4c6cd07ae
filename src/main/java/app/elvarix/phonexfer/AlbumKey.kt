package app.elvarix.phonexfer

import app.elvarix.phonexfer.send.Album

/** Item key lookup for the indexed album list. */
class AlbumKey(
    private val key: (Int, Album) -> Any,
    private val items: List<Album>,
) : (Int) -> Any? {
    /**
     * The index must be within the items list, or the lookup throws.
     */
    override fun invoke(index: Int) = key(index, items[index])
}
