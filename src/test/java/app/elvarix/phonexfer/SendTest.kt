package app.elvarix.phonexfer

import android.content.ContentUris
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.provider.MediaStore
import app.elvarix.phonexfer.data.PhotoRecord
import app.elvarix.phonexfer.net.Discovery
import app.elvarix.phonexfer.net.ReceiveServer
import app.elvarix.phonexfer.receive.InboxQuery
import app.elvarix.phonexfer.send.SendService
import app.elvarix.phonexfer.stubs.MediaStoreProvider
import java.net.InetAddress
import java.net.ServerSocket
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The send job: SendService queues watched photos and delivers them to a receiver on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class SendTest {
    private val app = RuntimeEnvironment.getApplication() as PhoneXferApp
    private val prefs = app.prefs
    private val old = System.currentTimeMillis() / 1000 - 60
    private val token = "0123456789abcdef"
    private val port = ServerSocket(0).use { it.localPort }
    private val server = ReceiveServer(app, token, port, "Rx") {}

    @Before fun setUp() {
        MediaStoreProvider.install()
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
        prefs.watchSinceSec = old - 60
        prefs.deviceName = "Tx"
        server.start()
    }

    @After fun tearDown() = server.stop()

    private fun row(id: Long): PhotoRecord? = runBlocking { app.db.photos().get(id) }

    private fun await(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!what() && System.currentTimeMillis() < end) Thread.sleep(100)
        assertTrue(what())
    }

    private fun bytes(id: Long) = app.contentResolver.openInputStream(
        ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id))!!.use { it.readBytes() }

    private fun exists(id: Long) = app.contentResolver.query(
        ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id), null, null, null, null)!!.use { it.count == 1 }

    private fun name(id: Long) = app.contentResolver.query(
        ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id),
        arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)!!.use { it.moveToFirst(); it.getString(0) }

    private fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    @Test fun sendsQueuedPhotosAndAutoDeletes() {
        val first = MediaStoreProvider.seedPhoto(app, "Camera", "Café 1.jpg", old, root = "DCIM")
        val sent = bytes(first)
        prefs.rememberPeer(token, "", "127.0.0.1", port)
        val service = Robolectric.buildService(SendService::class.java).create()
        try {
            await { row(first)?.status == "sent" }
            assertEquals(sha(sent), row(first)!!.sha256)
            val inbox = InboxQuery.read(app, 10)
            assertEquals("Tx/Camera", inbox.folders.single().label)
            assertArrayEquals(sent, bytes(inbox.recent.single()))
            assertEquals("Café 1.jpg", name(inbox.recent.single()))
            assertEquals("Rx", prefs.destName)

            prefs.autoDelete = true
            val second = MediaStoreProvider.seedPhoto(app, "Camera", "IMG_2.jpg", old, root = "DCIM")
            await { row(second)?.status == "deleted" }
            assertNotNull(row(second)!!.sha256)
            assertEquals(listOf(true, false), listOf(first, second).map { exists(it) })
            assertEquals(2, InboxQuery.read(app, 10).folders.single().count)
        } finally {
            service.destroy()
        }
    }

    @Test fun unreachableStaysPendingThenMovedReceiverIsFoundAgain() {
        val id = MediaStoreProvider.seedPhoto(app, "Camera", "IMG_1.jpg", old, root = "DCIM")
        val closed = ServerSocket(0).use { it.localPort }
        prefs.rememberPeer(token, "Rx", "127.0.0.1", closed)
        val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
        fun discovery() = nsd.getDiscoveryListeners(Discovery.TYPE)?.firstOrNull()

        // Leaving while the search runs stops it.
        var service = Robolectric.buildService(SendService::class.java).create()
        await { discovery() != null }
        service.destroy()
        await { discovery() == null }

        // Nothing answers on the network: the row stays queued with the error.
        service = Robolectric.buildService(SendService::class.java).create()
        await { discovery() != null }
        discovery()!!.onStartDiscoveryFailed(Discovery.TYPE, 0)
        await { row(id)?.lastError != null }
        service.destroy()
        assertEquals("pending", row(id)!!.status)
        assertEquals(closed, prefs.destPort)

        // A fresh run looks again at once; discovery now finds the receiver on its new port.
        service = Robolectric.buildService(SendService::class.java).create()
        try {
            await { discovery() != null }
            val info = NsdServiceInfo().apply { serviceName = "Rx"; serviceType = Discovery.TYPE }
            discovery()!!.onServiceFound(info)
            await { nsd.getResolveListeners(info)?.isNotEmpty() == true }
            nsd.getResolveListeners(info)!!.first().onServiceResolved(NsdServiceInfo().apply {
                serviceName = "Rx"; serviceType = Discovery.TYPE
                host = InetAddress.getByName("127.0.0.1"); this.port = this@SendTest.port
            })
            await { row(id)?.status == "sent" }
            assertEquals(port, prefs.destPort)
            assertNull(row(id)!!.lastError)
        } finally {
            service.destroy()
        }
    }
}
