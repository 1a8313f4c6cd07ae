package app.elvarix.phonexfer

import android.content.Context
import app.elvarix.phonexfer.send.Album
import app.elvarix.phonexfer.send.MediaStoreAlbums

/** Queries MediaStore for the device's photo albums. */
internal suspend fun loadAlbums(context: Context): List<Album> =
    MediaStoreAlbums.albums(context)
