package app.elvarix.phonexfer.protocol

/** What the receiver's QR code and code text carry: `token@host:port`. */
data class Pairing(val token: String, val host: String, val port: Int) {
    fun encode(): String = "$token@$host:$port"

    companion object {
        /** The [Pairing] that [encode] wrote, or null for any other text. */
        fun parse(text: String): Pairing? {
            val t = text.trim()
            val at = t.indexOf('@')
            val colon = t.lastIndexOf(':')
            if (at < 0 || colon < at) return null
            val token = t.substring(0, at)
            val host = t.substring(at + 1, colon)
            val portText = t.substring(colon + 1)
            if (token.isBlank() || host.isBlank()) return null
            if (portText.isEmpty() || !portText.all { it in '0'..'9' }) return null
            val port = portText.toIntOrNull()?.takeIf { it in 1..65535 } ?: return null
            return Pairing(token, host, port)
        }
    }
}
