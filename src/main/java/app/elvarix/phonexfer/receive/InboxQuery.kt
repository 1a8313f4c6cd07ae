package app.elvarix.phonexfer.receive

import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import app.elvarix.phonexfer.send.MediaItems

/**
 * Reads what's in the app-managed inbox. Lists ONLY the PhoneInbox namespace
 * via a path LIKE — a `<Type>/PhoneInbox/%` pattern on `relative_path` from
 * API 29, or a `%/<Type>/PhoneInbox/%` pattern on the absolute `_data` path
 * below that.
 */
object InboxQuery {

    /**
     * Scans the inbox for send folders, newest-first by arrival. Returns each
     * folder (sub-tree) with a count, plus the most recent [recentLimit]
     * arrivals. Runs on the caller's dispatcher.
     */
    fun read(context: Context, recentLimit: Int): Inbox {
        // Below API 29 there is no relative_path column, so the absolute _data path is matched
        // instead and its file name has to be stripped from the label.
        val legacy = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
        val pathCol = if (legacy) MediaStore.MediaColumns.DATA else MediaStore.MediaColumns.RELATIVE_PATH
        val projection = arrayOf(MediaStore.MediaColumns._ID, pathCol, MediaStore.Files.FileColumns.MEDIA_TYPE)

        val folderRoots = listOf(Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_MOVIES)
        // On _data the leading "%/" is needed because the path starts at storage root; e.g.
        // "Pictures/PhoneInbox/%" vs "%/Pictures/PhoneInbox/%".
        val likes = folderRoots.map { dir -> (if (legacy) "%/" else "") + "$dir/PhoneInbox/%" }
        val selection = MediaItems.MEDIA_FILTER +
            " AND (" + likes.joinToString(" OR ") { "$pathCol LIKE ?" } + ")"

        // LinkedHashMap keeps first-seen order, and with rows newest-first that makes folders
        // ordered by their latest arrival.
        val counts = LinkedHashMap<String, Int>()
        val recent = ArrayList<Long>()
        context.contentResolver.query(
            MediaItems.COLLECTION, projection, selection, likes.toTypedArray(),
            "${MediaStore.MediaColumns.DATE_ADDED} DESC",
        )?.use { cursor ->
            val idIdx = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
            val pathIdx = cursor.getColumnIndexOrThrow(pathCol)
            val typeIdx = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE)
            while (cursor.moveToNext()) {
                val path = cursor.getString(pathIdx).orEmpty()
                val label = inboxFolderLabel(path, legacy)
                // Items directly in PhoneInbox, or paths without the segment, give an empty label
                // and are skipped from both counts and recent.
                if (label.isBlank()) continue
                // Rows arrive newest-first (DATE_ADDED DESC), so the first time
                // a label is seen it IS that folder's most recent arrival.
                counts[label] = (counts[label] ?: 0) + 1
                // Only rows that made it into a folder count toward recent, so recent is capped at
                // recentLimit and stays newest-first; zero or negative keeps it empty.
                if (recent.size < recentLimit) {
                    val id = cursor.getLong(idIdx)
                    // Remember the item's media type.
                    MediaItems.note(id, cursor.getInt(typeIdx))
                    recent.add(id)
                }
            }
        }
        // A null cursor yields an empty Inbox rather than an error.
        return Inbox(folders = counts.map { (label, n) -> InboxFolder(label, n) }, recent = recent)
    }
}

/**
 * The folder label for one item, read from its path: the part after
 * `PhoneInbox/`, with surrounding slashes trimmed. When [hasFileName] (the
 * absolute `_data` path), the trailing file segment is dropped so the label
 * is the sub-tree. Returns "" for a path outside the inbox.
 */
fun inboxFolderLabel(raw: String, hasFileName: Boolean): String {
    // The empty default makes a path without the segment return "", not the whole path.
    val after = raw.substringAfter("PhoneInbox/", "")
    if (after.isBlank()) return ""
    val rel = after.trim('/')
    // A file sitting straight under PhoneInbox has no slash left, so it maps to "" and is treated
    // as outside any folder.
    return if (hasFileName) rel.substringBeforeLast('/', "") else rel
}
