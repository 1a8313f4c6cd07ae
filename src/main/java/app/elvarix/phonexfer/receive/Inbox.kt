package app.elvarix.phonexfer.receive

/** What's sitting in the managed inbox, for the Receive screen. */
data class Inbox(
    val folders: List<InboxFolder>,
    /** Media ids of the most recent arrivals, newest first (capped). */
    val recent: List<Long>,
)
