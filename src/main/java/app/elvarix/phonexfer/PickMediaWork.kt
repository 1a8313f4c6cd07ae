package app.elvarix.phonexfer

import app.elvarix.phonexfer.send.Picked
import app.elvarix.phonexfer.send.PickedItems

// Adds the photo ids picked in an album's photo view through PickedItems.
// Invoked from the source picker's send button.
internal suspend fun pickMediaWork(activity: MainActivity, app: PhoneXferApp, ids: List<Long>): Picked =
    PickedItems.addPhotos(activity, app.db.photos(), ids)
