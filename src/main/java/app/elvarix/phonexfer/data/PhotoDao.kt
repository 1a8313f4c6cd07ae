package app.elvarix.phonexfer.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface PhotoDao {
    /**
     * A positive value when [record] was added, -1 when its mediaId is already known. Room's own
     * insert result is the rowid, which is the mediaId itself and so negative for picked files.
     */
    @Transaction
    suspend fun insertIgnore(record: PhotoRecord): Long =
        if (get(record.mediaId) != null) -1 else insertRow(record).coerceAtLeast(1)

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertRow(record: PhotoRecord): Long

    @Query("SELECT mediaId FROM photos")
    suspend fun allIds(): List<Long>

    @Query("SELECT * FROM photos WHERE mediaId = :mediaId")
    suspend fun get(mediaId: Long): PhotoRecord?

    /** Oldest queued pending row. */
    @Query("SELECT * FROM photos WHERE status = 'pending' ORDER BY dateAddedSec, rowid LIMIT 1")
    suspend fun nextPending(): PhotoRecord?

    @Query("SELECT COUNT(*) FROM photos WHERE status = :status")
    suspend fun count(status: String): Int

    /** Leaves sha256 as it is. */
    @Query("UPDATE photos SET status = :status, lastError = :lastError WHERE mediaId = :mediaId")
    suspend fun setStatus(mediaId: Long, status: String, lastError: String?)

    @Query("UPDATE photos SET status = :status, lastError = :lastError, sha256 = :sha256 WHERE mediaId = :mediaId")
    suspend fun setStatus(mediaId: Long, status: String, lastError: String?, sha256: String?)

    @Query("DELETE FROM photos WHERE mediaId = :mediaId")
    suspend fun delete(mediaId: Long)

    @Query("SELECT * FROM photos WHERE status = :status ORDER BY dateAddedSec DESC, rowid DESC")
    fun observeByStatus(status: String): Flow<List<PhotoRecord>>
}
