package app.elvarix.phonexfer.net

/** A network endpoint we may connect to, discovered by mDNS or supplied by IP. */
data class Endpoint(val host: String, val port: Int)
