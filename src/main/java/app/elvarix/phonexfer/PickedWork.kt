package app.elvarix.phonexfer

import app.elvarix.phonexfer.send.Picked
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Runs the caller's add work on the IO dispatcher.
internal suspend fun pickedWork(work: suspend () -> Picked): Picked = withContext(Dispatchers.IO) { work() }
