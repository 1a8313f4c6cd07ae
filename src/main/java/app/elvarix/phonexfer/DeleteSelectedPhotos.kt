package app.elvarix.phonexfer

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.runtime.MutableState
import app.elvarix.phonexfer.send.PhotoDelete
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Deletes the user-selected photos with system confirmation. Ids that are no
// longer live are marked deleted right away. A delete sender is built for the
// rest and launched when present. Otherwise the ids reported as removed are
// marked deleted. The list is refreshed in both cases.
internal suspend fun deleteSelectedPhotos(
    app: PhoneXferApp,
    ids: List<Long>,
    delete: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    refresh: () -> Int,
    activity: MainActivity,
    pendingDeleteIds: MutableState<List<Long>>,
) {
    val dao = app.db.photos()
    // Ids absent from the live set can no longer be deleted through the system, so they are marked
    // deleted locally without a confirmation.
    val live = withContext(Dispatchers.IO) { PhotoDelete.existingIds(activity, ids) }.toSet()
    val missing = ids.filterNot(live::contains)
    missing.forEach { id -> dao.setStatus(id, "deleted", null) }
    val toDelete = ids.filter(live::contains)
    val sender = withContext(Dispatchers.IO) {
        PhotoDelete.createDeleteSender(activity, toDelete.map { PhotoDelete.uriFor(activity, it) })
    }
    if (sender != null) {
        // The batch is kept so the launcher's result callback knows which ids the user confirmed.
        pendingDeleteIds.value = toDelete
        delete.launch(IntentSenderRequest.Builder(sender).build())
        // The refresh runs before the user answers, so confirmed ids show as deleted only after
        // the result callback.
        refresh()
    } else {
        // With no sender, only the ids the silent delete removed are marked; ids still present
        // keep their status.
        withContext(Dispatchers.IO) {
            toDelete.filter { PhotoDelete.trySilentDelete(activity, PhotoDelete.uriFor(activity, it)) }
        }.forEach { id -> dao.setStatus(id, "deleted", null) }
        refresh()
    }
}
