package app.elvarix.phonexfer.net

import java.io.FileNotFoundException
import java.io.InputStream

/** Abstraction over a single payload to PUT: its length and a fresh input stream. */
interface Payload {
    /**
     * Must equal the number of bytes open() yields; it becomes the Content-Length.
     */
    val length: Long

    /**
     * Called once per pass, hash then send, so each call must return a new stream from the start.
     */
    @Throws(FileNotFoundException::class)
    fun open(): InputStream
}
