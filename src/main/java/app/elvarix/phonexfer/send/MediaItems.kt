package app.elvarix.phonexfer.send

import android.content.Context
import android.content.ContentUris
import android.net.Uri
import android.provider.MediaStore
import java.util.concurrent.ConcurrentHashMap

/** Kind-generic access to the phone's own-media (images + videos) library. */
object MediaItems {
    private const val IMAGE = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
    private const val VIDEO = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO

    /**
     * The Files collection spans both images and videos, so one query covers both kinds.
     */
    val COLLECTION: Uri = MediaStore.Files.getContentUri("external")
    val MEDIA_FILTER = "${MediaStore.Files.FileColumns.MEDIA_TYPE} IN ($IMAGE, $VIDEO)"

    // Column names shared by the library listings.
    const val ID = MediaStore.Files.FileColumns._ID
    const val NAME = MediaStore.Files.FileColumns.DISPLAY_NAME
    const val SIZE = MediaStore.Files.FileColumns.SIZE
    const val DATE_ADDED = MediaStore.Files.FileColumns.DATE_ADDED
    const val DATE_TAKEN = MediaStore.MediaColumns.DATE_TAKEN
    const val DATA = MediaStore.Files.FileColumns.DATA
    const val BUCKET_ID = MediaStore.Files.FileColumns.BUCKET_ID
    const val BUCKET_NAME = MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME
    const val MEDIA_TYPE = MediaStore.Files.FileColumns.MEDIA_TYPE

    /** id -> media_type, recorded from listings and cached lookups. */
    private val types = ConcurrentHashMap<Long, Int>()

    fun isVideo(mediaType: Int) = mediaType == VIDEO

    /**
     * Any type other than VIDEO, including unknown or audio values, maps to the Images collection.
     */
    fun uriFor(id: Long, mediaType: Int): Uri = ContentUris.withAppendedId(
        if (isVideo(mediaType)) MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        else MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        id,
    )

    /** Remember an id's kind (listings know each row's type). */
    fun note(id: Long, mediaType: Int) {
        types[id] = mediaType
    }

    /** Kind of an id, querying MediaStore on a cache miss (defaults to image). */
    fun mediaType(context: Context, id: Long): Int {
        // Cache hits skip the provider query; ids recorded by note() during listings never trigger
        // one.
        types[id]?.let { return it }
        // A null cursor or a missing row falls back to IMAGE, and that default is cached too, so a
        // later lookup returns image without re-querying.
        val type = context.contentResolver.query(
            ContentUris.withAppendedId(COLLECTION, id),
            arrayOf(MediaStore.Files.FileColumns.MEDIA_TYPE), null, null, null,
        )?.use { c -> if (c.moveToFirst()) c.getInt(0) else null } ?: IMAGE
        types[id] = type
        return type
    }

    fun uriFor(context: Context, id: Long): Uri = uriFor(id, mediaType(context, id))
}
