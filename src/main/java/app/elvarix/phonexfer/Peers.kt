/*
 * Converts remembered peers to and from text, one peer per line with four comma-separated fields,
 * and keeps the list deduplicated with at most eight entries. Decoding skips malformed lines, then
 * compactPeers feeds the rest to upsertPeer from last to first. Because each upsert puts its peer
 * at the front, the first occurrence of each peer wins and the original order survives.
 */
package app.elvarix.phonexfer

import app.elvarix.phonexfer.protocol.safeDeviceName

// ---- pure list logic ------------------------------------------------------
private const val PEER_SEP = "\n"
private const val FIELD_SEP = ","
private const val MAX_PEERS = 8

/**
 * A blank name is stored as an empty field, so it decodes back as blank.
 */
fun encodePeers(peers: List<Peer>): String =
    peers.joinToString(PEER_SEP) { p ->
        listOf(p.token, if (p.name.isBlank()) "" else safeDeviceName(p.name), p.host, p.port.toString()).joinToString(FIELD_SEP)
    }

fun decodePeers(raw: String): List<Peer> {
    val out = ArrayList<Peer>()
    raw.split(PEER_SEP).forEach { line ->
        val f = line.split(FIELD_SEP)
        // This also drops the single empty line that splitting "" produces.
        if (f.size != 4) return@forEach
        val port = f[3].toIntOrNull() ?: return@forEach
        if (f[0].isBlank()) return@forEach
        out.add(Peer(token = f[0], name = f[1], host = f[2], port = port))
    }
    return compactPeers(out)
}

fun compactPeers(peers: List<Peer>): List<Peer> {
    var result = emptyList<Peer>()
    peers.asReversed().forEach { peer -> result = upsertPeer(result, peer) }
    return result
}

fun upsertPeer(peers: List<Peer>, peer: Peer): List<Peer> {
    val safe = peer.copy(
        name = peer.name.ifBlank {
            // A blank name takes the name of the existing entry with the same token, or else the
            // one at the same host and port.
            peers.firstOrNull { it.token == peer.token }?.name
                ?: peers.firstOrNull { it.host == peer.host && it.port == peer.port }?.name
                ?: ""
        }
    )
    // Drops existing entries that match by token, by host and port, or by name ignoring case. For
    // example, upserting ("b", "Pixel", h2, 1) into [("a", "pixel", h1, 1)] removes "a".
    val rest = peers.filter {
        it.token != safe.token &&
            (it.host != safe.host || it.port != safe.port) &&
            (safe.name.isBlank() || !it.name.equals(safe.name, ignoreCase = true))
    }
    return (listOf(safe) + rest).take(MAX_PEERS)
}
