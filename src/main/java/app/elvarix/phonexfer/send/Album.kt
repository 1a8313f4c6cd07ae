package app.elvarix.phonexfer.send

/** A MediaStore bucket (album) on the phone. [coverId] is a photo used as the cover. */
data class Album(val id: Long, val name: String, val count: Int, val coverId: Long)
