package app.elvarix.phonexfer.net

import app.elvarix.phonexfer.protocol.deviceFromPing
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest

/**
 * Cleartext HTTP client to the target. Streams payloads using HttpURLConnection with
 * Content-Length (no chunked framing), computes the payload SHA-256 in a separate read pass,
 * and validates the ack.
 */
class SendClient(
    private val host: String,
    private val port: Int,
    private val token: String,
) {
    companion object {
        /** Short probe timeout — enough to reach a LAN target, short enough not to stall the UI. */
        const val PROBE_TIMEOUT_MS = 4_000
    }

    /**
     * Probe the target at [host] and read the device name from /v1/ping.
     * Returns the device string on 200 OK; a failure Result on non-200 or network error.
     * Uses [timeoutMs] (not the longer default 10 s) for fast probes.
     */
    fun ping(timeoutMs: Int = PROBE_TIMEOUT_MS): Result<String> = runCatching {
        val conn = open("/v1/ping", "GET", timeoutMs)
        try {
            conn.connect()
            val code = conn.responseCode
            // Any non-200 throws inside runCatching and becomes a failure Result; disconnect still
            // runs.
            if (code != 200) error("ping $code")
            deviceFromPing(conn.inputStream.bufferedReader().readText())
        } finally {
            conn.disconnect()
        }
    }

    /** Stream-PUT a photo. */
    fun putPhoto(
        payload: Payload,
        device: String,
        filename: String,
        album: String,
        sha256: String,
        onBytes: (Long) -> Unit = {},
    ): Result<String> = put("/v1/photo", payload, device, filename, album, sha256, onBytes)

    /** Stream-PUT a generic file. */
    fun putFile(
        payload: Payload,
        device: String,
        filename: String,
        folder: String,
        sha256: String,
        onBytes: (Long) -> Unit = {},
    ): Result<String> = put("/v1/file", payload, device, filename, folder, sha256, onBytes)

    private fun put(
        path: String,
        payload: Payload,
        device: String,
        filename: String,
        album: String,
        sha256: String,
        onBytes: (Long) -> Unit,
    ): Result<String> = runCatching {
        val conn = open(path, "PUT")
        conn.doOutput = true
        // Fixed-length mode sends Content-Length and streams without buffering the body; the
        // stream must yield exactly payload.length bytes or the request fails.
        conn.setFixedLengthStreamingMode(payload.length)
        conn.setRequestProperty("X-Device", device)
        // Filename and album travel percent-encoded so non-ASCII names fit in a header.
        conn.setRequestProperty("X-Filename", URLEncoder.encode(filename, "UTF-8"))
        conn.setRequestProperty("X-Album", URLEncoder.encode(album, "UTF-8"))
        conn.setRequestProperty("X-Sha256", sha256)
        conn.setRequestProperty("Content-Type", "application/octet-stream")

        try {
            payload.open().use { input ->
                conn.outputStream.use { out -> pump(input, onBytes) { buf, n -> out.write(buf, 0, n) } }
            }

            val code = conn.responseCode
            // errorStream can be null, in which case the body counts as empty.
            val body = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.readText() ?: ""
            // Only a 200 whose body contains the digest, in any case, counts as acknowledged;
            // other 2xx codes fail.
            if (code != 200 || !body.contains(sha256, ignoreCase = true)) {
                error("ack $code $body")
            }
        } finally {
            conn.disconnect()
        }
        // On success the Result carries the digest that was sent.
        sha256
    }

    /** Hash pass — stream the payload through SHA-256 and return the lowercase hex digest. */
    @Throws(FileNotFoundException::class)
    fun hash(payload: Payload, onBytes: (Long) -> Unit = {}): String {
        val md = MessageDigest.getInstance("SHA-256")
        payload.open().use { input -> pump(input, onBytes) { buf, n -> md.update(buf, 0, n) } }
        // Each byte becomes two lowercase hex digits, giving a 64-character string.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    @Throws(IOException::class)
    private fun pump(input: InputStream, onBytes: (Long) -> Unit, sink: (ByteArray, Int) -> Unit) {
        // Totals passed to onBytes are cumulative: a 100 KiB payload gives 65536, then 102400.
        val buf = ByteArray(64 * 1024)
        var total = 0L
        while (true) {
            val n = input.read(buf)
            if (n <= 0) break
            sink(buf, n)
            total += n
            onBytes(total)
        }
    }

    @Throws(IOException::class)
    private fun open(path: String, method: String, connectTimeoutMs: Int = 10_000): HttpURLConnection =
        (URL("http://$host:$port$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = connectTimeoutMs
            // GET reuses the short timeout for reads; other methods allow 120 s to wait for the
            // ack after a large upload.
            readTimeout = if (method != "GET") 120_000 else connectTimeoutMs
            setRequestProperty("Authorization", "Bearer $token")
            useCaches = false
        }
}
