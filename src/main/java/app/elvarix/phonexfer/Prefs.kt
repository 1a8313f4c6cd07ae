package app.elvarix.phonexfer

import android.content.Context
import android.os.Build
import androidx.core.content.edit
import app.elvarix.phonexfer.protocol.safeDeviceName
import java.security.SecureRandom

/** Tiny preferences: role, send config, known peers and receive state. */
class Prefs(context: Context) {
    private val sp = context.applicationContext.getSharedPreferences("phonexfer", Context.MODE_PRIVATE)

    var role: String
        get() = sp.getString(ROLE, ROLE_UNSET) ?: ROLE_UNSET
        set(v) = sp.edit { putString(ROLE, v) }

    // ---- send ----
    var autoDelete: Boolean
        get() = sp.getBoolean(AUTO_DELETE, false)
        set(v) = sp.edit { putBoolean(AUTO_DELETE, v) }

    // Destination = the selected remembered peer (token identity; host/port the current address).
    var destHost: String
        get() = sp.getString(DEST_HOST, "") ?: ""
        set(v) = sp.edit { putString(DEST_HOST, v) }
    var destPort: Int
        get() = sp.getInt(DEST_PORT, 17412)
        set(v) = sp.edit { putInt(DEST_PORT, v) }
    var destToken: String
        get() = sp.getString(DEST_TOKEN, "") ?: ""
        set(v) = sp.edit { putString(DEST_TOKEN, v) }

    // Known receivers, most-recent-first.
    val peers: List<Peer>
        get() {
            val raw = sp.getString(PEERS, "") ?: ""
            val parsed = decodePeers(raw)
            val canonical = encodePeers(parsed)
            // Rewrites the stored list only when decoding changed it, e.g. after dropping a
            // malformed line or a duplicate.
            if (canonical != raw) sp.edit { putString(PEERS, canonical) }
            // Runs on every read, so reading peers can also rewrite the destination keys.
            reconcileDest(parsed)
            return parsed
        }

    /** Human name of the currently-selected peer (empty if no/unknown selection). */
    val destName: String get() = peers.firstOrNull { it.token == destToken }?.name.orEmpty()

    /** Upsert by token and select it as the current destination. */
    fun rememberPeer(token: String, name: String, host: String, port: Int) {
        if (token.isBlank()) return
        val updated = upsertPeer(peers, Peer(token, name, host, port))
        sp.edit { putString(PEERS, encodePeers(updated)) }
        // Selecting the peer just remembered keeps destToken in the list, so the next
        // reconcileDest changes nothing.
        sp.edit { putString(DEST_TOKEN, token); putString(DEST_HOST, host); putInt(DEST_PORT, port) }
    }

    /** Make [token] the current destination, syncing host/port from the stored peer. */
    fun selectPeer(token: String) {
        val p = peers.firstOrNull { it.token == token } ?: return
        sp.edit { putString(DEST_TOKEN, p.token); putString(DEST_HOST, p.host); putInt(DEST_PORT, p.port) }
    }

    // Ensure DEST_TOKEN refers to a remembered peer, falling back to a host/port match or the first peer.
    private fun reconcileDest(list: List<Peer>) {
        if (list.any { it.token == destToken }) return
        // Prefers the peer at the stored host:port, then the first (most recent) peer. With no
        // peers the destination is left as is.
        val match = list.firstOrNull { it.host == destHost && it.port == destPort } ?: list.firstOrNull() ?: return
        sp.edit { putString(DEST_TOKEN, match.token); putString(DEST_HOST, match.host); putInt(DEST_PORT, match.port) }
    }

    // ---- receive ----
    var receivePort: Int
        get() = sp.getInt(RX_PORT, 17412)
        set(v) = sp.edit { putInt(RX_PORT, v) }
    var receivedCount: Int
        get() = sp.getInt(RX_COUNT, 0)
        set(v) = sp.edit { putInt(RX_COUNT, v) }
    /** Only pull photos taken AFTER this moment ("only the new stuff"). */
    var watchSinceSec: Long
        get() = sp.getLong(WATCH_SINCE, 0L)
        set(v) = sp.edit { putLong(WATCH_SINCE, v) }

    /** Selected source album ids; the legacy single-album key is the fallback when the plural key is absent. */
    val sourceBucketIds: List<Long>
        get() {
            // A present plural key wins even when empty, so clearing every album never falls back
            // to the legacy key.
            val plural = sp.getString(SRC_BUCKETS, null)
                ?: return legacyBucket()?.let { listOf(it) } ?: emptyList()
            return decodeIds(plural)
        }

    /** Selected source album names; the legacy single-album key is the fallback when the plural key is absent. */
    val sourceBucketNames: List<String>
        get() {
            val namesRaw = sp.getString(SRC_BUCKET_NAMES, null)
                ?: return legacyBucketName()?.let { listOf(it) } ?: emptyList()
            // An empty string means no names. Splitting it would give one empty name.
            return if (namesRaw.isEmpty()) emptyList() else namesRaw.split(NAME_SEP)
        }

    /** Write both plural keys and drop the legacy singular keys. */
    fun setSources(albums: List<Pair<Long, String>>) {
        // Both plural keys and the legacy removals go in one edit, so readers never see the keys
        // half-migrated.
        sp.edit {
            putString(SRC_BUCKETS, albums.joinToString(",") { it.first.toString() })
            putString(SRC_BUCKET_NAMES, albums.joinToString(NAME_SEP) { it.second })
            remove(SRC_BUCKET)
            remove(SRC_BUCKET_NAME)
        }
    }

    /**
     * NO_BUCKET (0) marks an absent legacy id, so a stored id of 0 reads as none.
     */
    private fun legacyBucket(): Long? = sp.getLong(SRC_BUCKET, NO_BUCKET).let { if (it == NO_BUCKET) null else it }
    private fun legacyBucketName(): String? =
        sp.getString(SRC_BUCKET_NAME, "")?.takeIf { it.isNotBlank() }

    // ---- shared ----
    val receiveToken: String get() {
        // Created on first read and then persisted, so the token stays the same across launches.
        val cur = sp.getString(RX_TOKEN, "").orEmpty()
        if (cur.isNotEmpty()) return cur
        val fresh = newToken()
        sp.edit { putString(RX_TOKEN, fresh) }
        return fresh
    }
    var deviceName: String
        get() {
            // An empty stored name falls back to the sanitized device model, which is then saved.
            val cur = sp.getString(DEVICE, "").orEmpty()
            if (cur.isNotEmpty()) return cur
            val safe = safeDeviceName(Build.MODEL)
            sp.edit { putString(DEVICE, safe) }
            return safe
        }
        set(v) = sp.edit { putString(DEVICE, safeDeviceName(v)) }

    /**
     * The port must be a valid TCP port (1..65535), and both host and token must be non-blank.
     */
    val destReady get() = destHost.isNotBlank() && destToken.isNotBlank() && destPort in 1..65535

    /** Mark now as the start of the "new only" window. */
    fun ensureWatchSince() {
        // Set only once. A later call keeps the original start, so the window is not moved
        // forward.
        if (watchSinceSec <= 0L) watchSinceSec = System.currentTimeMillis() / 1000L
    }
    fun bumpReceived() { receivedCount += 1 }

    companion object {
        const val ROLE_UNSET = "unset"
        const val ROLE_SEND = "send"
        const val ROLE_RECEIVE = "receive"
        const val NO_BUCKET = 0L

        private const val ROLE = "role"
        private const val AUTO_DELETE = "auto_delete"
        private const val DEST_HOST = "dest_host"
        private const val DEST_PORT = "dest_port"
        private const val DEST_TOKEN = "dest_token"
        private const val PEERS = "peers"
        private const val NAME_SEP = "\n"
        private const val DEVICE = "device"
        private const val RX_PORT = "rx_port"
        private const val RX_TOKEN = "rx_token"
        private const val RX_COUNT = "rx_count"
        private const val WATCH_SINCE = "watch_since"
        private const val SRC_BUCKET = "src_bucket"
        private const val SRC_BUCKET_NAME = "src_bucket_name"
        private const val SRC_BUCKETS = "src_buckets"
        private const val SRC_BUCKET_NAMES = "src_bucket_names"

        fun decodeIds(raw: String): List<Long> =
            raw.split(",").mapNotNull { it.trim().toLongOrNull() }

        fun newToken(): String {
            val b = ByteArray(8)
            SecureRandom().nextBytes(b)
            // Eight random bytes as lowercase hex always give 16 characters. E.g. 0x0a becomes
            // "0a".
            return b.joinToString("") { "%02x".format(it) }
        }
    }
}
