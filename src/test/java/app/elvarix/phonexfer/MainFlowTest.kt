package app.elvarix.phonexfer

import android.Manifest
import android.app.Activity
import android.content.Intent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import app.elvarix.phonexfer.data.PhotoRecord
import app.elvarix.phonexfer.protocol.Pairing
import app.elvarix.phonexfer.receive.ReceiveService
import app.elvarix.phonexfer.send.SendService
import app.elvarix.phonexfer.stubs.MediaStoreProvider
import com.google.zxing.client.android.Intents
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The user-facing jobs through MainActivity: role choice, receive page, pairing, peers, ledger. */
@RunWith(RobolectricTestRunner::class)
class MainFlowTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = RuntimeEnvironment.getApplication() as PhoneXferApp
    private val prefs get() = app.prefs
    private lateinit var activity: MainActivity
    private val send = SendService::class.java.name
    private val receive = ReceiveService::class.java.name

    @Before fun setUp() {
        MediaStoreProvider.install()
        shadowOf(app).grantPermissions(
            Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.POST_NOTIFICATIONS,
        )
    }

    private fun launch(role: String = Prefs.ROLE_UNSET) {
        prefs.role = role
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        compose.waitForIdle()
    }

    private fun str(id: Int) = app.getString(id)
    private fun click(id: Int) { compose.onNodeWithText(str(id)).performClick(); compose.waitForIdle() }
    private fun await(m: SemanticsMatcher) =
        compose.waitUntil(10_000) { compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
    private fun services(next: () -> Intent?) = generateSequence(next).mapNotNull { it.component?.className }.toSet()
    private fun freePort() = ServerSocket(0).use { it.localPort }
    private fun assertDest(token: String, port: Int) =
        assertEquals(listOf(token, "127.0.0.1", port), listOf(prefs.destToken, prefs.destHost, prefs.destPort))

    @Test fun roleChoiceRunsMatchingServiceAndChangeRoleStopsBoth() {
        launch()
        val sh = shadowOf(app)
        services { sh.nextStartedService }; services { sh.nextStoppedService }
        click(R.string.role_send)
        assertEquals(setOf(send), services { sh.nextStartedService })
        assertEquals(setOf(receive), services { sh.nextStoppedService })
        // The top bar's MoreVert has no label: it is the page's only clickable Button.
        compose.onNode(hasClickAction() and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))
            .performClick()
        compose.waitForIdle()
        assertEquals(Prefs.ROLE_UNSET, prefs.role)
        compose.onNodeWithText(str(R.string.choose_role)).assertExists()
        assertEquals(setOf(send, receive), services { sh.nextStoppedService })
        assertEquals(emptySet<String>(), services { sh.nextStartedService })
        click(R.string.role_receive)
        assertEquals(setOf(receive), services { sh.nextStartedService })
        assertEquals(setOf(send), services { sh.nextStoppedService })
        assertEquals(Prefs.ROLE_RECEIVE, prefs.role)
    }

    @Test fun receivePageShowsPairingCodeAndReceivedCount() {
        prefs.receivePort = freePort()
        prefs.receivedCount = 7
        launch()
        click(R.string.role_receive)
        compose.onNodeWithText("7").assertExists()
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("@", substring = true))
        val code = compose.onAllNodes(hasText("@", substring = true)).fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }.firstNotNullOf { Pairing.parse(it.text) }
        assertEquals(prefs.receiveToken to prefs.receivePort, code.token to code.port)
    }

    @Test fun pastedOrScannedCodeSetsDestinationMalformedChangesNothing() {
        val (p1, p2) = freePort() to freePort()
        launch(Prefs.ROLE_SEND)
        compose.onNode(hasSetTextAction()).performTextInput("tokA@127.0.0.1:$p1")
        click(R.string.pair_apply)
        assertDest("tokA", p1)
        click(R.string.pair_scan)
        val scan = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(
            scan.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "tokB@127.0.0.1:$p2")
        )
        compose.waitForIdle()
        assertDest("tokB", p2)
        assertEquals(listOf("tokB", "tokA"), prefs.peers.map { it.token })
        compose.onNode(hasSetTextAction()).performTextReplacement("tokC@127.0.0.1:99999")
        click(R.string.pair_apply)
        assertDest("tokB", p2)
        assertEquals(2, prefs.peers.size)
    }

    @Test fun choosingAnotherRememberedReceiverMakesItTheDestination() {
        val (p1, p2) = freePort() to freePort()
        prefs.rememberPeer("tokA", "Alpha", "127.0.0.1", p1)
        prefs.rememberPeer("tokB", "Beta", "127.0.0.1", p2)
        launch(Prefs.ROLE_SEND)
        compose.onNodeWithText("Alpha").performClick()
        compose.waitForIdle()
        assertDest("tokA", p1)
    }

    @Test fun ledgerCountsAndDeleteSentAfterConsent() {
        val now = System.currentTimeMillis() / 1000 - 60
        val ids = (1..3).map { MediaStoreProvider.seedPhoto(app, "Camera", "IMG_$it.jpg", now) }
        val dao = app.db.photos()
        runBlocking {
            ids.forEach { dao.insertIgnore(PhotoRecord(it, it.toContentUri().toString(), "IMG_$it.jpg", 9, now * 1000, now, null, "pending", null)) }
            dao.setStatus(ids[1], "sent", null); dao.setStatus(ids[2], "sent", null)
        }
        launch(Prefs.ROLE_SEND)
        val list = compose.onNode(hasScrollToNodeAction())
        list.performScrollToNode(hasText(str(R.string.tab_deleted)))
        await(hasText(str(R.string.tab_sent)) and hasText("2"))
        compose.onNode(hasText(str(R.string.tab_pending)) and hasText("1")).assertExists()
        compose.onNode(hasText(str(R.string.tab_deleted)) and hasText("0")).assertExists()
        click(R.string.tab_sent)
        list.performScrollToNode(hasText(str(R.string.send_delete_sent)))
        click(R.string.send_delete_sent)
        compose.waitUntil(10_000) { shadowOf(activity).lastIntentSenderRequest != null }
        val consent = shadowOf(app).nextStartedActivity
        assertEquals(MediaStoreProvider.ACTION_DELETE_REQUEST, consent.action)
        assertEquals(2, consent.clipData!!.itemCount)
        assertEquals(0, runBlocking { dao.count("deleted") })
        shadowOf(activity).callOnActivityResult(shadowOf(activity).lastIntentSenderRequest.requestCode, Activity.RESULT_OK, null)
        compose.waitUntil(10_000) { runBlocking { dao.count("deleted") } == 2 }
        assertEquals(1, runBlocking { dao.count("pending") })
    }
}
