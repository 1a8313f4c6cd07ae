package app.elvarix.phonexfer

/** One file's transfer progress: [done] of [total] bytes, [hashing] while its checksum is read. */
data class Transfer(val name: String, val done: Long, val total: Long, val hashing: Boolean) {
    /** Share done, 0 when the total is unknown (0). */
    val fraction: Float get() = if (total == 0L) 0f else done.toFloat() / total
}
