package app.elvarix.phonexfer

import app.elvarix.phonexfer.send.Picked
import app.elvarix.phonexfer.send.SendService

// Runs the add work, announces the result, starts sending when something
// was added, and refreshes the list.
internal suspend fun enqueueAndAnnounce(
    activity: MainActivity,
    announce: (Picked) -> Unit,
    refresh: () -> Int,
    work: suspend () -> Picked,
) {
    val result = pickedWork(work)
    announce(result)
    // The service starts only when something was added, so an empty or duplicate pick does not
    // wake it.
    if (result.added > 0) SendService.start(activity)
    // The list is refreshed even when nothing was added, so it reflects the latest state.
    refresh()
}
