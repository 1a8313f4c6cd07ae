package app.elvarix.phonexfer.send

import android.content.Context
import android.os.Build
import android.provider.MediaStore

object MediaStoreAlbums {
    /** All media buckets, newest-cover first (the photos provider returns date_added DESC, so a
     * bucket's first seen photo is its most recent — used as the cover). */
    fun albums(context: Context): List<Album> = groupAlbums(readEntries(context, bucketId = null))

    /** The photo IDs in one bucket, newest first, capped to [limit]. */
    fun photoIds(context: Context, bucketId: Long, limit: Int): List<Long> =
        readEntries(context, bucketId).take(limit).map { it.mediaId }

    private fun readEntries(context: Context, bucketId: Long?): List<AlbumEntry> {
        val pathCol = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaStore.Images.Media.RELATIVE_PATH
        else MediaStore.Images.Media.DATA
        val projection = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            pathCol,
        )
        val selection = if (bucketId != null) "${MediaItems.MEDIA_FILTER} AND " +
            "${MediaStore.Images.Media.BUCKET_ID} = ?" else MediaItems.MEDIA_FILTER
        // Passing the id as a bound argument keeps it out of the selection string.
        val args: Array<String>? = bucketId?.let { arrayOf(it.toString()) }
        val out = ArrayList<AlbumEntry>()
        context.contentResolver.query(
            MediaItems.COLLECTION, projection, selection, args, "${MediaStore.Images.Media.DATE_ADDED} DESC",
        )?.use { c ->
            val idIdx = c.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
            val bIdx = c.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID)
            val nIdx = c.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
            val tIdx = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE)
            // getColumnIndex, not the throwing variant: if the path column is absent, every row is
            // treated as having an empty path and none is filtered.
            val pIdx = c.getColumnIndex(pathCol)
            while (c.moveToNext()) {
                val path = if (pIdx >= 0) c.getString(pIdx).orEmpty() else ""
                // The match is a plain substring test on RELATIVE_PATH (API 29+) or the full DATA
                // path, so any folder name containing it is also excluded.
                if (path.contains("PhoneInbox")) continue // files in the PhoneInbox folder are skipped
                val b = c.getLong(bIdx)
                val name = c.getString(nIdx).orEmpty()
                val id = c.getLong(idIdx)
                // Every listed row is cached here, so later uriFor calls for these ids need no
                // extra query.
                MediaItems.note(id, c.getInt(tIdx)) // cache each row's kind
                // A blank bucket name falls back to the bucket id as text, so albums always get a
                // non-empty label.
                out += AlbumEntry(b, name.ifBlank { b.toString() }, id)
            }
        }
        return out
    }
}

/** Groups entries by bucket (bucket 0 is skipped); a bucket's first entry gives its name and cover. */
fun groupAlbums(entries: List<AlbumEntry>): List<Album> {
    val firstByBucket = LinkedHashMap<Long, AlbumEntry>()
    val counts = HashMap<Long, Int>()
    for (entry in entries) {
        // Bucket 0 is dropped from albums, but photoIds still returns its rows when asked
        // directly.
        if (entry.bucketId == 0L) continue
        // getOrPut keeps the first entry seen; with DESC date order that is the newest, and
        // LinkedHashMap preserves first-seen bucket order in the result.
        firstByBucket.getOrPut(entry.bucketId) { entry }
        counts[entry.bucketId] = (counts[entry.bucketId] ?: 0) + 1
    }
    return firstByBucket.values.map {
        Album(it.bucketId, it.bucketName, counts[it.bucketId] ?: 0, it.mediaId)
    }
}
