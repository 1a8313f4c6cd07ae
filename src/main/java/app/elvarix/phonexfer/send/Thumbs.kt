/*
 * Returns a thumbnail for a MediaStore id, serving repeats from an in-memory LRU cache. On a miss,
 * Android 10+ asks the content resolver for a 256×256 thumbnail, while older versions use the
 * deprecated MINI_KIND calls, picking video or image by the looked-up type.
 */
package app.elvarix.phonexfer.send

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.provider.MediaStore
import android.util.LruCache
import android.util.Size

/** Loads and memoizes thumbnails on demand. */
object Thumbs {
    /**
     * The limit counts kilobytes: bitmaps up to an eighth of the heap are kept, evicting the least
     * recently used.
     */
    private val cache = object : LruCache<Long, Bitmap>((Runtime.getRuntime().maxMemory() / 1024 / 8).toInt()) {
        // Measures in kilobytes to match the limit, so a 256×256 ARGB_8888 bitmap of 262144 bytes
        // counts as 256; anything under 1 KB counts as zero.
        override fun sizeOf(key: Long, value: Bitmap) = value.byteCount / 1024
    }
    private const val EDGE = 256

    fun load(context: Context, mediaId: Long): Bitmap? {
        cache.get(mediaId)?.let { return it }
        val type = MediaItems.mediaType(context, mediaId)
        // Any exception thrown while loading becomes null.
        val bitmap: Bitmap? = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val uri = MediaItems.uriFor(mediaId, type)
                context.contentResolver.loadThumbnail(uri, Size(EDGE, EDGE), null)
            } else {
                @Suppress("DEPRECATION")
                if (MediaItems.isVideo(type)) {
                    MediaStore.Video.Thumbnails.getThumbnail(
                        context.contentResolver, mediaId, MediaStore.Video.Thumbnails.MINI_KIND, null
                    )
                } else {
                    MediaStore.Images.Thumbnails.getThumbnail(
                        context.contentResolver, mediaId, MediaStore.Images.Thumbnails.MINI_KIND, null
                    )
                }
            }
        }.getOrNull()
        // Null results are not cached, so a later call tries again.
        if (bitmap != null) cache.put(mediaId, bitmap)
        return bitmap
    }
}
