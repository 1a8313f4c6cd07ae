package app.elvarix.phonexfer.receive

/** One sub-folder within the inbox with how many items it holds. */
data class InboxFolder(val label: String, val count: Int)
