// Stand-in for the phone's MediaStore provider, for Robolectric tests and the start only; not part of the app.
package app.elvarix.phonexfer.stubs

import android.app.PendingIntent
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException
import java.net.URLConnection
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowEnvironment

/**
 * The "media" authority over an in-memory SQLite table and files under the cache dir: the external
 * Files, Images, Video and Downloads collections and their item Uris.
 */
class MediaStoreProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase
    private lateinit var root: File
    /** Files opened for writing; their _size is read from disk before each query. */
    private val written = ConcurrentHashMap<Long, File>()

    override fun onCreate(): Boolean {
        root = File(context!!.cacheDir, "media-stub").apply { mkdirs() }
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, " +
                "_size INTEGER NOT NULL DEFAULT 0, date_added INTEGER, date_modified INTEGER, " +
                "datetaken INTEGER, media_type INTEGER NOT NULL DEFAULT 0, mime_type TEXT, " +
                "bucket_id INTEGER, bucket_display_name TEXT, relative_path TEXT, _data TEXT, " +
                "is_pending INTEGER NOT NULL DEFAULT 0)"
        )
        return true
    }

    /** content://media/<volume>/{file | images/media | video/media | downloads}[/<id>] */
    private fun kind(uri: Uri) = uri.pathSegments.getOrNull(1)
    private fun id(uri: Uri) = uri.lastPathSegment?.toLongOrNull()

    /** The Uri's own scope (collection kind, item id; collections hide pending rows) AND the caller's selection. */
    private fun where(uri: Uri, selection: String?, args: Array<String>?): Pair<String, Array<String>> {
        val parts = ArrayList<String>()
        val bound = ArrayList<String>()
        when (kind(uri)) {
            "images" -> { parts += "media_type = ?"; bound += "${MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE}" }
            "video" -> { parts += "media_type = ?"; bound += "${MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO}" }
            "downloads" -> { parts += "relative_path LIKE ?"; bound += "Download/%" }
        }
        val id = id(uri)
        if (id != null) { parts += "_id = ?"; bound += id.toString() } else parts += "is_pending = 0"
        if (!selection.isNullOrBlank()) parts += "($selection)"
        return parts.joinToString(" AND ") to (bound + args.orEmpty()).toTypedArray()
    }

    private fun syncSizes() = written.forEach { (id, f) ->
        db.execSQL("UPDATE files SET _size = ? WHERE _id = ?", arrayOf<Any>(f.length(), id))
    }

    private fun notifyChanged(uri: Uri) {
        val resolver = context!!.contentResolver
        resolver.notifyChange(uri, null)
        if (kind(uri) != "images" && kind(uri) != "video") {
            resolver.notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null)
            resolver.notifyChange(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null)
        }
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor {
        syncSizes()
        val (w, a) = where(uri, selection, args)
        return db.query("files", projection, w, a, null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val v = ContentValues(values ?: ContentValues())
        val kind = kind(uri)
        val name = v.getAsString("_display_name") ?: "file"
        val mime = v.getAsString("mime_type") ?: URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream"
        val rel = (v.getAsString("relative_path") ?: when (kind) {
            "images" -> "Pictures"; "video" -> "Movies"; else -> "Download"
        }).trim('/') + "/"
        // Like the platform, a taken name in the folder gets a " (n)" suffix.
        val dir = File(root, rel).apply { mkdirs() }
        val base = name.substringBeforeLast('.')
        val ext = name.substringAfterLast('.', "").let { if (it.isEmpty()) "" else ".$it" }
        var file = File(dir, name)
        var n = 1
        while (!file.createNewFile()) file = File(dir, "$base (${n++})$ext")
        val now = System.currentTimeMillis() / 1000
        v.put("_display_name", file.name)
        v.put("mime_type", mime)
        v.put("relative_path", rel)
        v.put("media_type", when {
            kind == "images" || (kind != "video" && mime.startsWith("image/")) -> MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
            kind == "video" || mime.startsWith("video/") -> MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
            mime.startsWith("audio/") -> MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO
            else -> MediaStore.Files.FileColumns.MEDIA_TYPE_NONE
        })
        v.put("bucket_display_name", rel.trimEnd('/').substringAfterLast('/'))
        v.put("bucket_id", rel.trimEnd('/').lowercase().hashCode().toLong())
        if (!v.containsKey("date_added")) v.put("date_added", now)
        if (!v.containsKey("date_modified")) v.put("date_modified", v.getAsLong("date_added"))
        v.put("_data", file.path)
        v.put("_size", file.length())
        val id = db.insertOrThrow("files", null, v)
        val item = ContentUris.withAppendedId(uri, id)
        notifyChanged(item)
        return item
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
        val (w, a) = where(uri, selection, args)
        return db.update("files", values, w, a).also { if (it > 0) notifyChanged(uri) }
    }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        val (w, a) = where(uri, selection, args)
        db.query("files", arrayOf("_id", "_data"), w, a, null, null, null).use { c ->
            while (c.moveToNext()) { written.remove(c.getLong(0)); File(c.getString(1)).delete() }
        }
        return db.delete("files", w, a).also { if (it > 0) notifyChanged(uri) }
    }

    private fun column(uri: Uri, name: String): String? = id(uri)?.let {
        val (w, a) = where(uri, null, null)
        db.query("files", arrayOf(name), w, a, null, null, null).use { c -> if (c.moveToFirst()) c.getString(0) else null }
    }

    override fun getType(uri: Uri): String? = column(uri, "mime_type")

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = File(column(uri, "_data") ?: throw FileNotFoundException(uri.toString()))
        if (mode != "r") written[id(uri)!!] = file
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    /** MediaStore.createDeleteRequest: a PendingIntent standing for the system consent dialog. */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != "create_delete_request") return null
        val intent = Intent(ACTION_DELETE_REQUEST)
        @Suppress("DEPRECATION")
        (extras?.getParcelable<ClipData>("clip_data"))?.let { intent.clipData = it }
        return Bundle().apply {
            putParcelable("result", PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE))
        }
    }

    companion object {
        /** Action of the intent behind a delete request; its clipData holds the Uris to delete. */
        const val ACTION_DELETE_REQUEST = "app.elvarix.phonexfer.stubs.DELETE_REQUEST"

        /**
         * Registers a fresh provider for the "media" authority in this Robolectric test, and gives
         * the phone a shared-storage volume (Environment.isExternalStorageManager needs one).
         */
        fun install(): MediaStoreProvider {
            ShadowEnvironment.addExternalDir("emulated-0")
            return Robolectric.buildContentProvider(MediaStoreProvider::class.java)
                .create(ProviderInfo().apply { authority = MediaStore.AUTHORITY; grantUriPermissions = true }).get()
        }

        /** Adds one media item through the resolver, like another app would; returns its _id. */
        fun seed(
            context: Context, collection: Uri, relativePath: String, name: String, mime: String,
            bytes: ByteArray, dateAddedSec: Long? = null,
        ): Long {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(MediaStore.MediaColumns.MIME_TYPE, mime)
                put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
                dateAddedSec?.let { put(MediaStore.MediaColumns.DATE_ADDED, it); put(MediaStore.MediaColumns.DATE_TAKEN, it * 1000) }
            }
            val uri = context.contentResolver.insert(collection, values)!!
            context.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
            return ContentUris.parseId(uri)
        }

        /** A real JPEG of one colour in "<root>/<album>/" (root "Pictures" or "DCIM"); returns its _id. */
        fun seedPhoto(
            context: Context, album: String, name: String, dateAddedSec: Long? = null,
            color: Int = Color.rgb(70, 130, 180), root: String = "Pictures",
        ): Long = seed(
            context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "$root/$album/", name, "image/jpeg",
            jpeg(color), dateAddedSec,
        )

        /** JPEG bytes of a 96x72 picture in [color], made now. */
        fun jpeg(color: Int): ByteArray = java.io.ByteArrayOutputStream().also {
            Bitmap.createBitmap(96, 72, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
                .compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
    }
}
