package app.elvarix.phonexfer

import org.junit.Assert.assertEquals
import org.junit.Test

class PeersTest {
    private fun p(t: String, n: String, h: String = "h$t", port: Int = 1) = Peer(t, n, h, port)

    @Test fun decodeSkipsMalformedLines() {
        val raw = "a,A,h1,1\nonly,three,fields\nb,B,h2,x\n ,C,h3,3\nc,C,h4,4,extra\n\nd,D,h5,5"
        assertEquals(listOf(p("a", "A", "h1", 1), p("d", "D", "h5", 5)), decodePeers(raw))
        assertEquals(emptyList<Peer>(), decodePeers(""))
    }

    @Test fun upsertInheritsNamesAndDropsDuplicates() {
        val list = listOf(p("a", "Alpha", "h1", 1), p("b", "Beta", "h2", 2), p("c", "Gamma", "h3", 3))
        // Same token, blank name: inherits it and moves first.
        assertEquals(listOf(p("a", "Alpha", "h9", 9), list[1], list[2]), upsertPeer(list, p("a", "", "h9", 9)))
        // New token at a known host:port, blank name: inherits that peer's name and replaces it.
        assertEquals(listOf(p("z", "Beta", "h2", 2), list[0], list[2]), upsertPeer(list, p("z", "", "h2", 2)))
        // Same name in another case drops the old entry; blank names never match each other.
        assertEquals(listOf(p("z", "gamma", "h8", 8), list[0], list[1]), upsertPeer(list, p("z", "gamma", "h8", 8)))
        val blanks = upsertPeer(listOf(p("x", "", "h7", 7)), p("y", "", "h6", 6))
        assertEquals(2, blanks.size)
    }

    @Test fun capAndCompactKeepStoredOrder() {
        var list = emptyList<Peer>()
        for (i in 1..10) list = upsertPeer(list, p("t$i", "N$i"))
        assertEquals(8, list.size)
        assertEquals("t10", list.first().token)
        assertEquals("t3", list.last().token)
        // The earlier entry wins each duplicate and order is kept.
        val stored = listOf(p("a", "A", "h1", 1), p("b", "B", "h2", 2), p("a", "old", "h3", 3), p("c", "b", "h4", 4))
        assertEquals(listOf(stored[0], stored[1]), compactPeers(stored))
    }

    @Test fun encodeDecodeRoundTripThroughSafeName() {
        val list = listOf(Peer("a", "Bob, the\nphone/x", "127.0.0.1", 17412), Peer("b", "", "h", 2))
        val back = decodePeers(encodePeers(list))
        assertEquals(listOf(Peer("a", "Bob thephonex", "127.0.0.1", 17412), Peer("b", "", "h", 2)), back)
        assertEquals(back, decodePeers(encodePeers(back)))
    }
}
