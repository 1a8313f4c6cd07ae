package app.elvarix.phonexfer.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One queued item: a MediaStore photo/video (positive [mediaId]) or a picked file
 * (negative [mediaId], [kind] "file", [album] = its folder). [status] is "pending", "sent"
 * or "deleted".
 */
@Entity(tableName = "photos")
data class PhotoRecord(
    @PrimaryKey val mediaId: Long,
    val uri: String,
    val displayName: String,
    val size: Long,
    val dateTakenMs: Long,
    val dateAddedSec: Long,
    val sha256: String?,
    val status: String,
    val lastError: String?,
    // Defaults match what MIGRATION_1_2 adds, so a migrated database validates.
    @ColumnInfo(defaultValue = "photo") val kind: String = "photo",
    @ColumnInfo(defaultValue = "") val album: String = "",
)
