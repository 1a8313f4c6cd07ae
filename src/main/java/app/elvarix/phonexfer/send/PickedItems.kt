package app.elvarix.phonexfer.send

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import app.elvarix.phonexfer.data.PhotoDao
import app.elvarix.phonexfer.data.PhotoRecord
import app.elvarix.phonexfer.protocol.safeAlbumName
import app.elvarix.phonexfer.protocol.safeFileName
import java.security.MessageDigest

/**
 * Adds content the user explicitly picked (SAF files/folders, device photos)
 * to the same pipeline as device photos by creating [PhotoRecord] rows.
 *
 * Picked documents use **negative ids** so they can never collide with MediaStore ids
 * (always positive).
 */
object PickedItems {

    /** Folder used for loose files picked as individual documents. */
    const val LOOSE_FOLDER = "Files"

    private const val MAX_DEPTH = 16

    /** Pick individual files → pending [PhotoRecord]s. */
    suspend fun addFiles(context: Context, dao: PhotoDao, uris: List<Uri>): Picked {
        var added = 0
        var skipped = 0
        for (uri in uris) {
            // Uris whose metadata cannot be read are dropped without counting as skipped.
            val meta = readMeta(context, uri) ?: continue
            // Files larger than 64 GiB are skipped.
            if (meta.size > 68_719_476_736L) {
                skipped++
                continue
            }
            if (insert(dao, uri, meta, LOOSE_FOLDER)) added++
        }
        return Picked(added, skipped)
    }

    /** Pick a whole directory tree (folder → album). Flattens nested directories. */
    suspend fun addTree(context: Context, dao: PhotoDao, treeUri: Uri): Picked {
        val rootDocId = try {
            DocumentsContract.getTreeDocumentId(treeUri)
        } catch (e: Throwable) {
            // A uri that is not a tree uri makes getTreeDocumentId throw; it is reported as
            // nothing added or skipped.
            return Picked(0, 0)
        }
        val rootUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, rootDocId)
        val rootMeta = readMeta(context, rootUri)
        // An unreadable root yields an empty name, which insert maps to LOOSE_FOLDER for top-level
        // files.
        val rootName = rootMeta?.name.orEmpty()

        val collected = collect(context, treeUri, rootDocId, rootName)
        var added = 0
        var skipped = 0
        for ((uri, meta) in collected) {
            // Files larger than 64 GiB are skipped.
            if (meta.size > 68_719_476_736L) {
                skipped++
                continue
            }
            if (insert(dao, uri, meta, meta.folder)) added++
        }
        return Picked(added, skipped)
    }

    /** Queue device photo/video ids → pending rows without byte copies. */
    suspend fun addPhotos(context: Context, dao: PhotoDao, ids: List<Long>): Picked {
        if (ids.isEmpty()) return Picked(0, 0)
        var added = 0

        val projection = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.DATE_ADDED,
            MediaStore.Images.ImageColumns.DATE_TAKEN,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
        )

        // One bound "?" per id keeps ids out of the SQL text; a very long list produces an equally
        // long argument list.
        val placeholders = ids.joinToString(",") { "?" }
        val selection =
            "${MediaItems.MEDIA_FILTER} AND ${MediaStore.MediaColumns._ID} IN ($placeholders)"
        val args = ids.map { it.toString() }.toTypedArray()

        context.contentResolver.query(
            MediaItems.COLLECTION,
            projection,
            selection,
            args,
            null
        )?.use { cur ->
            val idCol = cur.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
            val nameCol = cur.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
            val sizeCol = cur.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)
            val dateAddedCol = cur.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_ADDED)
            val dateTakenCol = cur.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN)
            val typeCol = cur.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE)
            while (cur.moveToNext()) {
                val mediaId = cur.getLong(idCol)
                val size = cur.getLong(sizeCol)
                // Zero or unknown sizes are dropped here but are not counted in the skipped total.
                if (size <= 0) continue
                val dateAdded = cur.getLong(dateAddedCol)
                // DATE_TAKEN is looked up without throwing because it may be absent for non-image
                // rows; -1 means absent and falls back to 0.
                val taken = if (dateTakenCol >= 0) cur.getLong(dateTakenCol) else 0L
                val content = MediaItems.uriFor(mediaId, cur.getInt(typeCol)).toString()
                // DATE_ADDED is in seconds while dateTaken is in milliseconds; 1700000000 s
                // becomes 1700000000000 ms when no capture time exists.
                val record = PhotoRecord(
                    mediaId = mediaId,
                    uri = content,
                    displayName = cur.getString(nameCol) ?: "photo.jpg",
                    size = size,
                    dateTakenMs = if (taken > 0) taken else dateAdded * 1000L,
                    dateAddedSec = dateAdded,
                    null,
                    status = "pending",
                    null,
                )
                if (dao.insertIgnore(record) > 0) added++
            }
        }
        // addPhotos never reports skips; ids filtered out by MEDIA_FILTER or size simply don't
        // add.
        return Picked(added, 0)
    }

    // ---------------------------------------------------------------- internals

    private data class DocMeta(
        val name: String,
        val mime: String,
        val size: Long,
        val modified: Long,
        /** Folder label (the *parent* dir name) — empty when read directly by uri. */
        val folder: String,
    )

    private suspend fun insert(
        dao: PhotoDao,
        uri: Uri,
        meta: DocMeta,
        folder: String,
    ): Boolean {
        val record = PhotoRecord(
            mediaId = fileKey(uri.toString()),
            uri = uri.toString(),
            displayName = meta.name.safeFileName("file.bin"),
            size = meta.size,
            dateTakenMs = meta.modified,
            dateAddedSec = meta.modified / 1000L,
            null,
            status = "pending",
            null,
            kind = "file",
            album = folder.ifBlank { LOOSE_FOLDER }.safeAlbumName(),
        )
        /**
         * insertIgnore returning no positive value means a row with this id already exists; since the id hashes
         * the uri, re-picking the same document does not re-queue it.
         */
        return dao.insertIgnore(record) > 0
    }

    /** BFS over the tree so deep hierarchies respect [MAX_DEPTH] without recursion. */
    private fun collect(
        context: Context,
        treeUri: Uri,
        rootDocId: String,
        rootName: String,
    ): List<Pair<Uri, DocMeta>> {
        val out = ArrayList<Pair<Uri, DocMeta>>()
        // queue of (dirDocId, dirName, depth)
        val queue = ArrayDeque<Triple<String, String, Int>>()
        queue.add(Triple(rootDocId, rootName, 0))
        while (queue.isNotEmpty()) {
            val (dirId, dirName, depth) = queue.removeFirst()
            // Directories deeper than MAX_DEPTH are dropped without being listed, so files below
            // depth 16 are silently left out and not counted as skipped.
            if (depth > MAX_DEPTH) continue
            val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, dirId)
            context.contentResolver.query(
                childrenUri, DOC_PROJECTION, null, null, null
            )?.use { cur ->
                while (cur.moveToNext()) {
                    // Rows without a document id cannot be turned into a uri and are skipped.
                    val childId = cur.getString(0) ?: continue
                    val meta = readMeta(cur, dirName)
                    if (meta.mime == DocumentsContract.Document.MIME_TYPE_DIR) {
                        // A child directory is only queued, never emitted; each file inside it is
                        // labelled with its immediate parent's name, so nested trees flatten into
                        // albums named after the innermost folder.
                        queue.add(Triple(childId, meta.name, depth + 1))
                    } else {
                        val childUri =
                            DocumentsContract.buildDocumentUriUsingTree(treeUri, childId)
                        out.add(childUri to meta)
                    }
                }
            }
        }
        return out
    }

    private fun readMeta(context: Context, uri: Uri): DocMeta? = context.contentResolver.query(
        uri, DOC_PROJECTION, null, null, null
    )?.use { cur ->
        if (cur.moveToFirst()) readMeta(cur, folder = "") else null
    }

    /** Row layout matches [DOC_PROJECTION] (folder is supplied by the caller). */
    private fun readMeta(cur: Cursor, folder: String): DocMeta {
        // Column indexes follow DOC_PROJECTION order: 1 name, 2 mime, 3 last modified, 4 size. A
        // missing or zero timestamp falls back to the current time, so the dateAdded derived from
        // it is never 0.
        val modified = cur.getLong(3)
        return DocMeta(
            name = cur.getString(1).orEmpty(),
            mime = cur.getString(2).orEmpty(),
            size = cur.getLong(4),
            modified = if (modified > 0) modified else System.currentTimeMillis(),
            folder = folder,
        )
    }

    private val DOC_PROJECTION = arrayOf(
        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
        DocumentsContract.Document.COLUMN_MIME_TYPE,
        DocumentsContract.Document.COLUMN_LAST_MODIFIED,
        DocumentsContract.Document.COLUMN_SIZE,
    )
}

/** Stable, **negative** id from a content uri (never collides with MediaStore ids). */
fun fileKey(uri: String): Long {
    val digest = MessageDigest.getInstance("SHA-256").digest(uri.toByteArray())
    var h = 0L
    // Packs the first 8 digest bytes big-endian into a Long; masking each byte with 0xFF stops
    // sign extension from smearing 1 bits over the higher bytes.
    for (i in 0 until 8) h = (h shl 8) or (digest[i].toLong() and 0xFF)
    // Clearing the sign bit leaves 0..Long.MAX_VALUE, so the negation below always yields a
    // negative value, including for a hash whose top bit was set.
    val positive = h and Long.MAX_VALUE
    // Never return 0, and always negative, so it cannot collide with a MediaStore id.
    return if (positive == 0L) -1L else -positive
}
