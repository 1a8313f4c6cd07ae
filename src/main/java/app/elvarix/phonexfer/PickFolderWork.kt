package app.elvarix.phonexfer

import android.net.Uri
import app.elvarix.phonexfer.send.Picked
import app.elvarix.phonexfer.send.PickedItems

// Adds the files under the user-granted folder tree through PickedItems.
// Invoked from the folder-tree picker callback.
internal suspend fun pickFolderWork(activity: MainActivity, app: PhoneXferApp, uri: Uri): Picked =
    PickedItems.addTree(activity, app.db.photos(), uri)
