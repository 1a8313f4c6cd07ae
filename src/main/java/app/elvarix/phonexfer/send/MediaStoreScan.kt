/*
 * Queries MediaStore for rows matching MediaItems.MEDIA_FILTER and adds each new one to PhotoDao
 * as a "pending" PhotoRecord. The rows come either from chosen buckets or from those added since a
 * watch cursor. The projection depends on the API level and so do the location and pending columns
 * read back. Stored ids are read once before the query. Each row is then checked against that set
 * and against pending, receive-folder and size filters before insertion.
 */
package app.elvarix.phonexfer.send

import android.content.Context
import android.os.Build
import android.provider.MediaStore
import app.elvarix.phonexfer.data.PhotoDao
import app.elvarix.phonexfer.data.PhotoRecord

class MediaStoreScan(private val context: Context, private val dao: PhotoDao) {

    /**
     * @param watchSinceSec watch cursor (seconds). Used as the lower bound on
     * `date_added` when no [sourceBucketIds] are given.
     *
     * @param sourceBucketIds when non-empty, the scan is limited to those
     * MediaStore buckets INSTEAD of the watch cursor, so any picture in them
     * is queued regardless of age.
     *
     * Rows whose `_id` is already known to [dao] are skipped.
     */
    suspend fun scanNew(watchSinceSec: Long, sourceBucketIds: List<Long> = emptyList()) {
        val projection = mutableListOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.DATE_ADDED,
            MediaStore.MediaColumns.DATE_TAKEN,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
        )
        // RELATIVE_PATH and IS_PENDING exist from API 29 on, while older devices only expose the
        // full file path in DATA. Either one feeds the receive-folder check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            projection += MediaStore.MediaColumns.RELATIVE_PATH
            projection += MediaStore.MediaColumns.IS_PENDING
        } else {
            @Suppress("DEPRECATION") projection += MediaStore.MediaColumns.DATA
        }
        val sourceScope = bucketSelection(
            MediaStore.MediaColumns.BUCKET_ID,
            sourceBucketIds,
        )
        // Example: buckets [7, 9] give "bucket_id IN (?,?)" with args ["7","9"] and no date bound.
        // An empty list gives "date_added >= ?" with the watch cursor as its only argument.
        val timeClause = sourceScope?.first ?: "${MediaStore.MediaColumns.DATE_ADDED} >= ?"
        val selection = "${MediaItems.MEDIA_FILTER} AND ($timeClause)"
        val selArgs = sourceScope?.second ?: arrayOf(watchSinceSec.toString())
        // Taken as a set once, so each row is checked with a lookup rather than a query.
        val knownIds = dao.allIds().toHashSet()

        // A null cursor ends the scan with nothing queued.
        val cursor = context.contentResolver.query(
            MediaItems.COLLECTION,
            projection.toTypedArray(),
            selection,
            selArgs,
            null,
        ) ?: return

        cursor.use { c ->
            val colId = c.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
            val colName = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
            val colSize = c.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)
            val colAdded = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_ADDED)
            // A missing DATE_TAKEN column gives -1 and falls back to the added time, whereas the
            // required columns throw.
            val colTaken = c.getColumnIndex(MediaStore.MediaColumns.DATE_TAKEN)
            val colType = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE)
            val colPath = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                c.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)
            else
                @Suppress("DEPRECATION") c.getColumnIndex(MediaStore.MediaColumns.DATA)
            val colPending = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                c.getColumnIndex(MediaStore.MediaColumns.IS_PENDING) else -1

            while (c.moveToNext()) {
                val id = c.getLong(colId)
                if (id in knownIds) continue
                // Pending rows are not recorded, so a later scan can still queue them while they
                // match the selection.
                if (colPending >= 0 && c.getInt(colPending) == 1) continue  // still pending

                // Never back up our own receive folder.
                val loc = if (colPath >= 0) c.getString(colPath) ?: "" else ""
                if ("PhoneInbox" in loc) continue

                val size = c.getLong(colSize)
                if (size <= 0) continue

                val addedSec = c.getLong(colAdded)
                val takenMs = if (colTaken >= 0) c.getLong(colTaken) else 0L
                val uri = MediaItems.uriFor(id, c.getInt(colType))

                dao.insertIgnore(
                    PhotoRecord(
                        mediaId = id,
                        uri = uri.toString(),
                        displayName = c.getString(colName) ?: "photo.jpg",
                        size = size,
                        dateTakenMs = takenMs.takeIf { it > 0 } ?: (addedSec * 1000),
                        dateAddedSec = addedSec,
                        null,
                        "pending",
                        null,
                    )
                )
            }
        }
    }
}
