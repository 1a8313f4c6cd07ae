package app.elvarix.phonexfer

import app.elvarix.phonexfer.send.MediaStoreScan
import app.elvarix.phonexfer.send.SendService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Queues what the newly chosen source albums hold, off the main thread, then
// has SendService send it.
internal suspend fun syncSources(app: PhoneXferApp) {
    withContext(Dispatchers.IO) {
        MediaStoreScan(app, app.db.photos()).scanNew(app.prefs.watchSinceSec, app.prefs.sourceBucketIds)
    }
    SendService.start(app)
}
