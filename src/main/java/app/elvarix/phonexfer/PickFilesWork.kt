package app.elvarix.phonexfer

import android.net.Uri
import app.elvarix.phonexfer.send.Picked
import app.elvarix.phonexfer.send.PickedItems

// Adds the user-picked file URIs through PickedItems. Invoked from the
// multi-file picker callback.
internal suspend fun pickFilesWork(activity: MainActivity, app: PhoneXferApp, uris: List<Uri>): Picked =
    PickedItems.addFiles(activity, app.db.photos(), uris)
