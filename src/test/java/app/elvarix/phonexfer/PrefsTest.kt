package app.elvarix.phonexfer

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrefsTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val sp = ctx.getSharedPreferences("phonexfer", Context.MODE_PRIVATE)
    private val prefs = Prefs(ctx)

    @Test fun sourcesFallBackToLegacyUntilSet() {
        sp.edit().putLong("src_bucket", 42L).putString("src_bucket_name", "Camera").commit()
        assertEquals(listOf(42L), prefs.sourceBucketIds)
        assertEquals(listOf("Camera"), prefs.sourceBucketNames)
        prefs.setSources(listOf(7L to "A", 9L to "B"))
        assertEquals(listOf(7L, 9L), prefs.sourceBucketIds)
        assertEquals(listOf("A", "B"), prefs.sourceBucketNames)
        assertFalse(sp.contains("src_bucket") || sp.contains("src_bucket_name"))
        // An empty plural key means "none", even with the legacy keys back.
        prefs.setSources(emptyList())
        sp.edit().putLong("src_bucket", 42L).putString("src_bucket_name", "Camera").commit()
        assertEquals(emptyList<Long>(), prefs.sourceBucketIds)
        assertEquals(emptyList<String>(), prefs.sourceBucketNames)
    }

    @Test fun destinationReconcilesToKnownPeer() {
        prefs.rememberPeer("a", "Alpha", "127.0.0.1", 1001)
        prefs.rememberPeer("b", "Beta", "127.0.0.1", 1002)
        assertEquals("b", prefs.destToken)
        assertEquals("Beta", prefs.destName)
        prefs.selectPeer("a")
        assertEquals(Triple("a", "127.0.0.1", 1001), Triple(prefs.destToken, prefs.destHost, prefs.destPort))
        prefs.selectPeer("missing")
        assertEquals("a", prefs.destToken)
        assertTrue(prefs.destReady)
        // Unknown token: the host:port match wins, else the first (newest) peer.
        prefs.destToken = "gone"
        prefs.peers
        assertEquals("a", prefs.destToken)
        prefs.destToken = "gone"
        prefs.destPort = 9
        prefs.peers
        assertEquals(Triple("b", "127.0.0.1", 1002), Triple(prefs.destToken, prefs.destHost, prefs.destPort))
        prefs.rememberPeer(" ", "Blank", "127.0.0.1", 1003)
        assertEquals(2, prefs.peers.size)
    }

    @Test fun receiveTokenIsStable() {
        val t = prefs.receiveToken
        assertTrue(t.matches(Regex("[0-9a-f]{16}")))
        assertEquals(t, Prefs(ctx).receiveToken)
    }
}
