/*
 * Wraps a content Uri as a Payload, reporting a caller-supplied size and opening streams through
 * the ContentResolver.
 */
package app.elvarix.phonexfer.net

import android.content.ContentResolver
import android.net.Uri
import java.io.FileNotFoundException
import java.io.InputStream

/** `content://` Uri as a Payload, opened through the ContentResolver. */
class UriPayload(
    private val resolver: ContentResolver,
    private val uri: Uri,
    private val size: Long,
) : Payload {
    /**
     * Not measured from the stream; SendClient sends it as the fixed Content-Length, so it must
     * match the bytes read.
     */
    override val length: Long get() = size

    /**
     * Each call opens a new stream; a null from the resolver becomes an IllegalStateException, not
     * FileNotFoundException.
     */
    @Throws(FileNotFoundException::class)
    override fun open(): InputStream =
        resolver.openInputStream(uri) ?: error("open")
}
