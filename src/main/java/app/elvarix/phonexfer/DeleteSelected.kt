package app.elvarix.phonexfer

import app.elvarix.phonexfer.send.PhotoDelete
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** What a direct delete freed: [freedBytes] is the total size in bytes of the removed photos. */
data class DeleteResult(val freedBytes: Long)

// Deletes the photos directly, without a system prompt (below API 30), marks
// the removed ones deleted and reports the bytes freed, read from their rows.
internal suspend fun deleteSelected(app: PhoneXferApp, ids: List<Long>): DeleteResult =
    withContext(Dispatchers.IO) {
        val dao = app.db.photos()
        var freed = 0L
        for (id in ids) {
            if (!PhotoDelete.trySilentDelete(app, PhotoDelete.uriFor(app, id))) continue
            freed += dao.get(id)?.size ?: 0L
            dao.setStatus(id, "deleted", null)
        }
        DeleteResult(freed)
    }
