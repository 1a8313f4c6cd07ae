package app.elvarix.phonexfer

// Marks every id of a delete batch as deleted.
internal suspend fun markIdsDeleted(app: PhoneXferApp, ids: List<Long>) {
    // Called only after the batch is confirmed; null clears the second status field.
    ids.forEach { id -> app.db.photos().setStatus(id, "deleted", null) }
}
