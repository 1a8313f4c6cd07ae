package app.elvarix.phonexfer.protocol

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ProtocolTest {
    @Test fun pairingRoundTripAndRejects() {
        val p = Pairing("tok", "127.0.0.1", 17412)
        assertEquals(p, Pairing.parse(p.encode()))
        assertEquals(p, Pairing.parse("  tok@127.0.0.1:17412\n"))
        assertEquals(Pairing("t", "h", 65535), Pairing.parse("t@h:65535"))
        for (bad in listOf("", "   ", "@h:1", " @h:1", "t@:1", "t@ :1", "t@h:0", "t@h:65536", "t@h:x", "t@h:",
            "t@h:-1", "t@h:+1", "t@h", "th:1", "t:1@h", "t@h:99999999999")) {
            assertNull(bad, Pairing.parse(bad))
        }
    }

    @Test fun namesAreSafe() {
        assertEquals("Bob phone", safeDeviceName("  Bob,\n phone\u0007\u2028 "))
        assertEquals("abc", safeDeviceName("a/b\\c"))
        assertEquals(40, safeDeviceName("x".repeat(60)).length)
        for (s in listOf("../../etc/passwd", "..", "a/../b", "x\\..\\y", "\u0000.. ")) {
            val f = s.safeFileName("def")
            assertFalse(f, f.contains('/') || f.contains('\\') || f.contains("..") || f.any { it.isISOControl() })
            val a = s.safeAlbumName()
            assertFalse(a, a.contains('/') || a.contains('\\') || a.contains(".."))
        }
        assertEquals("photo.jpg", "photo.jpg".safeFileName("def"))
        assertEquals("def", "".safeFileName("def"))
        assertEquals("def", "/..\\".safeFileName("def"))
        assertEquals("", "..".safeAlbumName())
    }

    @Test fun networkAndPing() {
        assertTrue(networkAllowed(hasWifi = true, hasCellular = false))
        assertFalse(networkAllowed(hasWifi = false, hasCellular = true))
        assertTrue(networkAllowed(hasWifi = true, hasCellular = true))
        assertTrue(networkAllowed(hasWifi = false, hasCellular = false))
        assertEquals("Pixel 9", deviceFromPing(pingBody("Pixel, 9")))
        assertEquals("Pixel 9", deviceFromPing("other=1\r\ndevice=Pixel 9\r\n"))
        assertEquals("", deviceFromPing("ok"))
    }
}
