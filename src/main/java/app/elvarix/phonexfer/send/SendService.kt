package app.elvarix.phonexfer.send

import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.MediaStore

import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat

import app.elvarix.phonexfer.Fgs
import app.elvarix.phonexfer.Notify
import app.elvarix.phonexfer.PhoneXferApp
import app.elvarix.phonexfer.Prefs
import app.elvarix.phonexfer.R
import app.elvarix.phonexfer.Transfer
import app.elvarix.phonexfer.net.Discovery
import app.elvarix.phonexfer.net.NetworkGate
import app.elvarix.phonexfer.net.SendClient
import app.elvarix.phonexfer.net.UriPayload
import app.elvarix.phonexfer.net.pickEndpoint

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The source-side send worker. Idles while the destination is unknown or unreachable,
 * and stops itself once the app is not on screen and nothing has been sent for a while.
 */
@SuppressLint("MissingPermission")
class SendService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val handler = Handler(Looper.getMainLooper())
    private var loopJob: Job? = null
    private lateinit var scan: MediaStoreScan
    private lateinit var gate: NetworkGate
    private var lastRebindMs = 0L
    private var lastPublishMs = 0L

    /**
     * Last time a file reached the destination. The idle timer in [doneForNow] counts
     * from here.
     */
    @Volatile private var lastProgressMs = System.currentTimeMillis()

    /**
     * Only a trigger to scan again sooner. The loop also scans before every send.
     */
    private val observer = object : ContentObserver(handler) {
        override fun onChange(selfChange: Boolean, uri: Uri?) {
            // Each change launches its own scan. A burst of changes can run scans at the same time
            // as the loop's own scan.
            scope.launch {
                val p = app().prefs
                scan.scanNew(p.watchSinceSec, p.sourceBucketIds)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // startForeground must be called soon after startForegroundService. It uses the same id
        // as notifyText, so later text replaces this notification instead of adding a new one.
        ServiceCompat.startForeground(
            this,
            Notify.SEND_ID,
            Notify.send(this, getString(R.string.notify_waiting)),
            Fgs.TYPE,
        )
        scan = MediaStoreScan(this, app().db.photos())
        gate = NetworkGate(this)

        contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer)
        contentResolver.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, observer)
        // The loop is launched after the scan and gate are set up. It uses both of them from its
        // very first pass.
        loopJob = scope.launch { loop() }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This runs for every start request, including repeated ones. Each call to start()
        // therefore buys another full idle window.
        lastProgressMs = System.currentTimeMillis()   // restart the idle window on each start
        // NOT_STICKY: if the service is killed, the system does not restart it.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        contentResolver.unregisterContentObserver(observer)
        loopJob?.cancel()
        scope.cancel()
        // This clears any live progress left over if the loop is cancelled in the middle of a
        // transfer.
        app().transfer.value = null
        super.onDestroy()
    }

    private suspend fun loop() {
        val photos = app().db.photos()
        val prefs = app().prefs
        // Stamp when watching began, so only newer media is queued.
        prefs.ensureWatchSince()
        // Queue anything already visible before the first pass.
        scan.scanNew(prefs.watchSinceSec, prefs.sourceBucketIds)

        var lastProbe = 0L
        while (scope.isActive) {
            // Not on screen and nothing sent for a while: this pass is done.
            if (doneForNow()) {
                stopSelf()
                return
            }
            when {
                // No paired destination: wait, the notification says why.
                !prefs.destReady -> {
                    notifyText(getString(R.string.notify_need_pair))
                    delay(2_000)
                }
                // Network not allowed: wait with the queue intact.
                !gate.allowed() -> {
                    notifyText(getString(R.string.notify_need_net))
                    delay(2_000)
                }
                else -> {
                    // Check the saved destination at most every PROBE_GAP_MS and look for
                    // it again if it does not answer.
                    if (System.currentTimeMillis() - lastProbe >= PROBE_GAP_MS) {
                        // lastProbe is stamped after the probe, so a slow probe or rebind does not
                        // shorten the gap before the next one.
                        if (!reachable(prefs)) rebind(prefs)
                        lastProbe = System.currentTimeMillis()
                    }
                    scan.scanNew(prefs.watchSinceSec, prefs.sourceBucketIds)
                    val next = photos.nextPending()
                    if (next == null) {
                        notifyText(getString(R.string.notify_idle, photos.count("pending")))
                        delay(1_500)
                    } else {
                        notifyText(getString(R.string.notify_sending, next.displayName))
                        try {
                            if (sendOne(prefs, next.mediaId)) lastProgressMs = System.currentTimeMillis()
                        } catch (e: Exception) {
                            // The row goes back to pending with the message cut to 200 characters,
                            // so the next pass picks it up again. The three-second delay below
                            // keeps a failing destination from being hammered.
                            photos.setStatus(next.mediaId, "pending", e.message?.take(200))
                            // Check the destination before retrying.
                            if (!reachable(prefs)) rebind(prefs)
                            delay(3_000)
                        }
                    }
                }
            }
        }
    }

    /**
     * True when the app is not on screen and nothing has been sent for [IDLE_STOP_MS].
     */
    private fun doneForNow(): Boolean {
        // While the app is on screen, keep running.
        if (app().onScreen) return false
        // The window counts from lastProgressMs, which is reset by each start command and by each
        // successful send. A stream of failed sends does not hold the service open.
        return System.currentTimeMillis() - lastProgressMs > IDLE_STOP_MS
    }

    /** True if the remembered destination answers right now; then the remembered peer is refreshed. */
    private fun reachable(prefs: Prefs): Boolean {
        val client = SendClient(prefs.destHost, prefs.destPort, prefs.destToken)
        val ping = client.ping()
        return if (ping.isSuccess) {
            // The peer is stored only after a successful ping, using the ping's result and the
            // current host and port.
            prefs.rememberPeer(prefs.destToken, ping.getOrThrow(), prefs.destHost, prefs.destPort)
            true
        } else false
    }

    /**
     * The destination's address went stale, so find it again. Throttled so a dead network
     * does not turn into a busy loop. Returns true if a new endpoint was adopted.
     */
    private suspend fun rebind(prefs: Prefs): Boolean {
        val now = System.currentTimeMillis()
        // Probes, failed sends and the rebind inside the probe path can all call this. The gap
        // keeps them to at most one discovery every 15 seconds, even when several fail in quick
        // succession.
        if (now - lastRebindMs < REBIND_GAP_MS) return false
        lastRebindMs = now
        notifyText(getString(R.string.notify_finding))
        val endpoints = Discovery.find(this)
        val hit = pickEndpoint(endpoints) { ep ->
            SendClient(ep.host, ep.port, prefs.destToken).ping().isSuccess
        } ?: return false
        // The new host and port are saved only if some discovered endpoint answered a ping with
        // the saved token.
        prefs.destHost = hit.host
        prefs.destPort = hit.port
        // Refresh the remembered peer.
        reachable(prefs)
        return true
    }

    /**
     * Hash-then-send one row. Returns true once it was sent.
     */
    private suspend fun sendOne(prefs: Prefs, id: Long): Boolean {
        val photos = app().db.photos()
        val row = photos.get(id) ?: return false
        val uri = Uri.parse(row.uri)
        // Photos must be stable before sending; other files skip this check.
        val isPhoto = row.kind == "photo"
        // A photo that is still being written returns false without throwing, so its row keeps its
        // status and is tried again on a later pass. It is not counted as progress.
        if (isPhoto && !stable(uri, row.size)) {
            delay(2_000)
            return false
        }

        val total = lengthOf(uri, row.size)
        if (total <= 0L) {
            // A photo with no length is an error; any other file is dropped from the queue.
            if (isPhoto) throw IllegalStateException("size")
            photos.delete(id)
            return false
        }
        val payload = UriPayload(contentResolver, uri, total)
        val client = SendClient(prefs.destHost, prefs.destPort, prefs.destToken)
        val progressName = row.displayName

        val digest: String
        try {
            publish(progressName, done = 0, total = total, hashing = true)
            // The digest is computed over the whole payload before the upload begins. It is then
            // passed with the put, so progress runs twice from 0 to total: once hashing, once
            // sending.
            digest = client.hash(payload) { done ->
                publish(progressName, done, total, hashing = true)
            }
            publish(progressName, done = 0, total = total, hashing = false)
            // Photos take their album from MediaStore; other files use the recorded album.
            if (isPhoto) {
                client.putPhoto(payload, prefs.deviceName, progressName, albumOf(uri), digest) { d ->
                    publish(progressName, d, total, hashing = false)
                }.getOrThrow()
            } else {
                client.putFile(payload, prefs.deviceName, progressName, row.album, digest) { d ->
                    publish(progressName, d, total, hashing = false)
                }.getOrThrow()
            }
        } finally {
            // Clear the live row on every exit path.
            app().transfer.value = null
        }
        // The row is marked sent only after the put has succeeded. A throw from hashing or the put
        // skips this line, and the finally block still clears the live transfer.
        photos.setStatus(id, "sent", null, digest)

        if (isPhoto && prefs.autoDelete) {
            // Only marked as deleted when the silent delete succeeds.
            if (PhotoDelete.trySilentDelete(this, uri)) {
                photos.setStatus(id, "deleted", null, digest)
            }
        }
        // Non-photo files hold a read grant that is no longer needed.
        if (!isPhoto) releaseRead(uri)
        return true
    }

    /**
     * Length from the file descriptor, falling back to the recorded size, or 0 if
     * neither is known.
     */
    private fun lengthOf(uri: Uri, recorded: Long): Long {
        val open = runCatching {
            contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length }
        }.getOrNull() ?: -1L
        return when {
            // A descriptor length of 0 or less, or a failure to open, falls back to the recorded
            // size. If both are unknown the result is 0, which sendOne treats as no length.
            open > 0L -> open
            recorded <= 0L -> 0L
            else -> recorded
        }
    }

    /**
     * Drop the read claim on a file we are done with. Failures are ignored.
     */
    private fun releaseRead(uri: Uri) {
        runCatching {
            contentResolver.releasePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    private fun albumOf(uri: Uri): String {
        val projection = arrayOf(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
        contentResolver.query(uri, projection, null, null, null)?.use { c ->
            if (c.moveToFirst()) return c.getString(0).orEmpty().ifBlank { "" }
        }
        return ""
    }

    /**
     * True when the file has a size, was not modified in the last two seconds, and
     * matches the expected size if one is known.
     */
    private fun stable(uri: Uri, expectedSize: Long): Boolean {
        val projection = arrayOf(MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DATE_MODIFIED)
        contentResolver.query(uri, projection, null, null, null)?.use { c ->
            if (!c.moveToFirst()) return false
            val size = c.getLong(0)
            val modifiedSec = c.getLong(1)
            val nowSec = System.currentTimeMillis() / 1000
            if (size <= 0L) return false
            // A file modified within the last two seconds is treated as still being written.
            if (nowSec - modifiedSec < 2) return false
            // An unknown expected size of 0 or less accepts any positive size. Otherwise the size
            // must match the recorded size exactly.
            return size == expectedSize || expectedSize <= 0L
        }
        return false
    }

    /**
     * Publish byte progress. Updates between the first and last byte are throttled to
     * PROGRESS_GAP_MS.
     */
    private fun publish(name: String, done: Long, total: Long, hashing: Boolean) {
        val now = System.currentTimeMillis()
        // Updates with done at 0 or at total always pass, so the start and finish of each phase
        // are never dropped. Only the middle is limited, for example to at most five updates a
        // second at a 200 ms gap.
        if (done in 1 until total && now - lastPublishMs < PROGRESS_GAP_MS) return
        lastPublishMs = now
        app().transfer.value = Transfer(name, done, total, hashing)
    }

    private fun notifyText(text: String) {
        NotificationManagerCompat.from(this).notify(Notify.SEND_ID, Notify.send(this, text))
    }

    private fun app() = application as PhoneXferApp
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /** Idle time after which the service stops itself. */
        private const val IDLE_STOP_MS = 60_000L
        private const val PROBE_GAP_MS = 30_000L
        private const val REBIND_GAP_MS = 15_000L
        private const val PROGRESS_GAP_MS = 200L

        fun start(context: Context) {
            context.startForegroundService(Intent(context, SendService::class.java))
        }
        fun stop(context: Context) {
            context.stopService(Intent(context, SendService::class.java))
        }
    }
}
