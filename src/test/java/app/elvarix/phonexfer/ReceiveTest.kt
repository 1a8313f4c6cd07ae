package app.elvarix.phonexfer

import android.provider.MediaStore
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import app.elvarix.phonexfer.net.Payload
import app.elvarix.phonexfer.net.SendClient
import app.elvarix.phonexfer.receive.ReceiveService
import app.elvarix.phonexfer.stubs.MediaStoreProvider
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The receive job: ReceiveService's server stores what a SendClient puts, and the receive page lists it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class ReceiveTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = RuntimeEnvironment.getApplication() as PhoneXferApp

    private fun payload(bytes: ByteArray) = object : Payload {
        override val length = bytes.size.toLong()
        override fun open() = bytes.inputStream()
    }

    private fun stored() = app.contentResolver.query(MediaStore.Files.getContentUri("external"), null, null, null, null)!!.use { it.count }

    @Test fun receivesPhotoAndFileAndListsThem() {
        MediaStoreProvider.install()
        val prefs = app.prefs
        prefs.receivePort = ServerSocket(0).use { it.localPort }
        prefs.deviceName = "Rx"
        prefs.role = Prefs.ROLE_RECEIVE
        val service = Robolectric.buildService(ReceiveService::class.java).create()
        try {
            val client = SendClient("127.0.0.1", prefs.receivePort, prefs.receiveToken)
            val end = System.currentTimeMillis() + 5_000
            while (client.ping().isFailure && System.currentTimeMillis() < end) Thread.sleep(50)
            assertEquals("Rx", client.ping().getOrThrow())

            val photo = payload(MediaStoreProvider.jpeg(0xFF336699.toInt()))
            val clip = payload(ByteArray(5000) { it.toByte() })
            val photoSha = client.hash(photo)
            val clipSha = client.hash(clip)
            assertEquals(photoSha, client.putPhoto(photo, "PhoneA", "a.jpg", "Trip", photoSha).getOrThrow())
            assertEquals(clipSha, client.putFile(clip, "PhoneA", "clip.mp4", "Clips", clipSha).getOrThrow())
            assertEquals(2, prefs.receivedCount)

            // A wrong token is refused, and so is a body that does not match its digest.
            val stranger = SendClient("127.0.0.1", prefs.receivePort, "0000000000000000")
            assertTrue(stranger.ping().isFailure)
            assertTrue(stranger.putPhoto(photo, "PhoneB", "b.jpg", "X", photoSha).isFailure)
            assertTrue(client.putPhoto(photo, "PhoneA", "c.jpg", "Trip", clipSha).isFailure)
            assertEquals(2, stored())
            assertEquals(2, prefs.receivedCount)

            ActivityScenario.launch(MainActivity::class.java).use {
                compose.waitUntil(10_000) { compose.onAllNodesWithText("PhoneA/Trip").fetchSemanticsNodes().isNotEmpty() }
                assertEquals(1, compose.onAllNodesWithText("PhoneA/Clips").fetchSemanticsNodes().size)
                assertEquals(2, compose.onAllNodesWithText(app.getString(R.string.source_count, 1)).fetchSemanticsNodes().size)
            }
        } finally {
            service.destroy()
        }
    }
}
