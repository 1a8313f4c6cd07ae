package app.elvarix.phonexfer.send

/** One MediaStore row, trimmed to what album grouping needs. */
data class AlbumEntry(val bucketId: Long, val bucketName: String, val mediaId: Long)
