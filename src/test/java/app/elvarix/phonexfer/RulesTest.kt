package app.elvarix.phonexfer

import app.elvarix.phonexfer.net.Endpoint
import app.elvarix.phonexfer.net.pickEndpoint
import app.elvarix.phonexfer.receive.inboxFolderLabel
import app.elvarix.phonexfer.send.Album
import app.elvarix.phonexfer.send.AlbumEntry
import app.elvarix.phonexfer.send.bucketSelection
import app.elvarix.phonexfer.send.fileKey
import app.elvarix.phonexfer.send.groupAlbums
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    @Test fun inboxLabels() {
        assertEquals("Bob", inboxFolderLabel("Pictures/PhoneInbox/Bob/", false))
        assertEquals("Bob/Trip", inboxFolderLabel("Movies/PhoneInbox/Bob/Trip/", false))
        assertEquals("", inboxFolderLabel("Pictures/PhoneInbox/", false))
        assertEquals("", inboxFolderLabel("DCIM/Camera/", false))
        assertEquals("Bob", inboxFolderLabel("/storage/emulated/0/Pictures/PhoneInbox/Bob/a.jpg", true))
        assertEquals("", inboxFolderLabel("/storage/emulated/0/Pictures/PhoneInbox/a.jpg", true))
    }

    @Test fun albumsGroupByBucket() {
        val entries = listOf(AlbumEntry(5, "Cam", 100), AlbumEntry(0, "root", 99), AlbumEntry(7, "Hol", 98),
            AlbumEntry(5, "Cam2", 97), AlbumEntry(5, "Cam", 96))
        assertEquals(listOf(Album(5, "Cam", 3, 100), Album(7, "Hol", 1, 98)), groupAlbums(entries))
    }

    @Test fun bucketSelectionBindsEachId() {
        assertNull(bucketSelection("bucket_id", emptyList()))
        val (sel, args) = bucketSelection("bucket_id", listOf(3, -7))!!
        assertEquals("bucket_id IN (?,?)", sel)
        assertArrayEquals(arrayOf("3", "-7"), args)
    }

    @Test fun fileKeyIsStableAndNegative() {
        val keys = (0 until 2000).map { fileKey("content://docs/document/$it") }
        assertEquals(keys, (0 until 2000).map { fileKey("content://docs/document/$it") })
        assertTrue(keys.all { it < 0 })
        assertEquals(2000, keys.toSet().size)
    }

    @Test fun pickEndpointProbesInOrderOnce() {
        val a = Endpoint("127.0.0.1", 1); val b = Endpoint("127.0.0.1", 2); val c = Endpoint("127.0.0.1", 3)
        val probed = ArrayList<Endpoint>()
        assertEquals(b, pickEndpoint(listOf(a, a, b, c)) { probed += it; it != a })
        assertEquals(listOf(a, b), probed)
        assertNull(pickEndpoint(listOf(a, c)) { false })
        assertNull(pickEndpoint(emptyList()) { true })
    }
}
