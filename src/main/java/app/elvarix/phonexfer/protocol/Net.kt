package app.elvarix.phonexfer.protocol

/** Transfers run on Wi-Fi, never on cellular alone; other networks (ethernet) are allowed. */
fun networkAllowed(hasWifi: Boolean, hasCellular: Boolean): Boolean = hasWifi || !hasCellular

private const val DEVICE_KEY = "device="

/** Body of GET /v1/ping: one `device=<name>` line. */
fun pingBody(device: String): String = "$DEVICE_KEY${safeDeviceName(device)}\n"

/** The device name from a /v1/ping body, or "" when it names none. */
fun deviceFromPing(body: String): String =
    body.lineSequence().firstOrNull { it.startsWith(DEVICE_KEY) }
        ?.let { safeDeviceName(it.removePrefix(DEVICE_KEY)) }.orEmpty()
