package app.elvarix.phonexfer

/** A remembered peer: stable token + display name + last-known address. */
data class Peer(
    val token: String,
    val name: String,
    val host: String,
    val port: Int,
)
