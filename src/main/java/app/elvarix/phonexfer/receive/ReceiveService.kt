package app.elvarix.phonexfer.receive

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import app.elvarix.phonexfer.Fgs
import app.elvarix.phonexfer.Notify
import app.elvarix.phonexfer.PhoneXferApp
import app.elvarix.phonexfer.R
import app.elvarix.phonexfer.net.Discovery
import app.elvarix.phonexfer.net.NetworkGate
import app.elvarix.phonexfer.net.ReceiveServer
import java.io.Closeable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The receive engine: a foreground service that runs the [ReceiveServer] and
 * advertises it via [Discovery].
 *
 * The service shuts down only when BOTH (a) no photo has arrived for
 * [IDLE_STOP_MS] AND (b) the UI isn't visible ([PhoneXferApp.onScreen]).
 *
 * Notifications are driven off the server's per-photo callback: one
 * "N photos received" line, counted off the prefs' received count, overwritten
 * in place.
 */
class ReceiveService : Service() {

    companion object {
        fun start(context: Context) {
            context.startForegroundService(Intent(context, ReceiveService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, ReceiveService::class.java))
        }

        /** Quiet time before winding down while the UI is hidden. */
        private const val IDLE_STOP_MS = 60_000L
        private const val CHECK_MS = 5_000L
    }

    private var server: ReceiveServer? = null
    private var announce: Closeable? = null
    /**
     * SupervisorJob keeps one failing child from cancelling the watchdog; IO because the loop only
     * sleeps and reads clocks.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var lastPhotoMs = System.currentTimeMillis()

    override fun onCreate() {
        super.onCreate()
        val prefs = (application as PhoneXferApp).prefs
        val ip = NetworkGate.localIpv4() ?: "0.0.0.0"
        val text = getString(R.string.notify_listening, ip, prefs.receivePort)
        // Must run early in onCreate because startForegroundService requires startForeground
        // within a short window or the app is stopped.
        ServiceCompat.startForeground(
            this,
            Notify.RECEIVE_ID,
            Notify.receive(this, text),
            Fgs.TYPE,
        )

        // The callback runs once per received photo; it refreshes the idle clock and replaces
        // the receive notification in place rather than adding new ones.
        server = ReceiveServer(this, prefs.receiveToken, prefs.receivePort, prefs.deviceName) {
            lastPhotoMs = System.currentTimeMillis()
            prefs.bumpReceived()
            val n = NotificationManagerCompat.from(this)
            val line = getString(R.string.notify_received, prefs.receivedCount, ip, prefs.receivePort)
            n.notify(Notify.RECEIVE_ID, Notify.receive(this, line))
        }
        server?.start()

        // Advertise on the local network; a failure just leaves us unadvertised.
        announce = runCatching { Discovery.register(this, prefs.deviceName, prefs.receivePort) }.getOrNull()

        scope.launch { windDown() }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A new start command opens a fresh idle window.
        lastPhotoMs = System.currentTimeMillis()
        // Not sticky: after being killed the service stays down until started again.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Cancel the watchdog first so it can't call stopSelf while teardown is underway.
        scope.cancel()
        announce?.close()
        announce = null
        server?.stop()
        server = null
        super.onDestroy()
    }

    /** Stop once idle AND hidden. A visible screen keeps us up regardless of
     * quiet, and any photo resets the idle clock. */
    private suspend fun windDown() {
        val app = application as PhoneXferApp
        // Polls every CHECK_MS, so shutdown happens between 60 and about 65 seconds after the last
        // photo once hidden.
        while (scope.isActive) {
            delay(CHECK_MS)
            val idle = System.currentTimeMillis() - lastPhotoMs
            if (!app.onScreen && idle > IDLE_STOP_MS) {
                stopSelf()
                return
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
