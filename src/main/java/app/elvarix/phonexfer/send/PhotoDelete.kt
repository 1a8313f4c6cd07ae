package app.elvarix.phonexfer.send

import android.content.Context
import android.content.IntentSender
import android.net.Uri
import android.os.Build
import android.provider.MediaStore

/** Helpers for removing photos from MediaStore. */
object PhotoDelete {

    /**
     * Deletes [uri] directly through the ContentResolver, without any system
     * prompt.
     *
     * @return true if at least one row was deleted; false if nothing matched
     * or the delete was refused with a [SecurityException].
     */
    fun trySilentDelete(context: Context, uri: Uri): Boolean = try {
        context.contentResolver.delete(uri, null, null) > 0
    } catch (_: SecurityException) {
        false
    }

    /**
     * Which of [ids] still exist as media rows (by `_id`), in the order of
     * [ids]. Returns an empty list when [ids] is empty.
     */
    fun existingIds(context: Context, ids: List<Long>): List<Long> {
        // An empty id list returns early instead of building an invalid "IN ()" clause.
        val sel = bucketSelection(MediaStore.MediaColumns._ID, ids) ?: return emptyList()
        val found = HashSet<Long>()
        context.contentResolver.query(
            MediaItems.COLLECTION,
            arrayOf(MediaStore.MediaColumns._ID),
            "${MediaItems.MEDIA_FILTER} AND ${sel.first}",
            sel.second,
            null,
        )?.use { c ->
            while (c.moveToNext()) found.add(c.getLong(0))
        }
        // Filtering ids rather than returning the set keeps the caller's order and any duplicates
        // they passed.
        return ids.filter { it in found }
    }

    /**
     * The `IntentSender` for the system delete-request dialog covering [uris],
     * or null when [uris] is empty, the API level is below 30, or building the
     * request fails.
     */
    fun createDeleteSender(context: Context, uris: List<Uri>): IntentSender? {
        // createDeleteRequest exists only from API 30, so older devices get null and must use
        // another path.
        if (uris.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        return runCatching {
            // Any failure building the request, not only a bad URI, is turned into null.
            MediaStore.createDeleteRequest(context.contentResolver, uris).intentSender
        }.getOrNull()
    }

    /** Resolves a photo `_id` to its content URI. */
    fun uriFor(context: Context, id: Long): Uri =
        MediaItems.uriFor(context, id)
}
