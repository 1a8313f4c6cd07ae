package app.elvarix.phonexfer

import app.elvarix.phonexfer.send.Album

/** A single (null) content type for the grouped card children. */
class AlbumContentType(
    private val items: List<Album>,
) : (Int) -> Any? {
    /**
     * Every row returns the same null type, which lets all rows share one composition type.
     */
    override fun invoke(index: Int) = items[index].let { null }
}
