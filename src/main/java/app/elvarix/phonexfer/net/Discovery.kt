package app.elvarix.phonexfer.net

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import java.io.Closeable
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * mDNS/NSD wrapper:
 *   - a side that is hosting/waiting [register]s service type [TYPE] on a TCP port, and
 *   - a side that is sending [find]s hosts already on the LAN.
 */
object Discovery {

    /** NSD service type advertised and searched for. */
    const val TYPE = "_phonexfer._tcp."

    private const val FIND_MS = 5_000L
    private const val RESOLVE_MS = 3_000L

    /**
     * Advertise this waiting/hosting side on mDNS. Hold the returned [Closeable] for
     * as long as the app may be found; closing unregisters.
     */
    fun register(context: Context, name: String, port: Int): Closeable {
        val manager = manager(context)
        val info = NsdServiceInfo().apply {
            // A blank name falls back to "phonexfer" so the service still has a name to register.
            serviceName = name.ifBlank { "phonexfer" }
            serviceType = TYPE
            this.port = port
        }

        // No-op listener: registration events are ignored.
        val listener = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(serviceInfo: NsdServiceInfo) =
                Unit

            override fun onRegistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) =
                Unit

            override fun onServiceUnregistered(serviceInfo: NsdServiceInfo) =
                Unit

            override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) =
                Unit
        }
        manager.registerService(info, NsdManager.PROTOCOL_DNS_SD, listener)

        return Closeable {
            // Unregistering twice, or after a failed registration, throws; runCatching makes close
            // repeatable.
            runCatching { manager.unregisterService(listener) }
        }
    }

    /**
     * Discover hosts for ~[FIND_MS] ms, resolve each to IP:port, and return the list;
     * empty if mDNS is unavailable or nothing answered.
     */
    suspend fun find(context: Context): List<Endpoint> {
        val manager = manager(context)

        // Collect discovered services as they stream in, then stop the discovery.
        val found = Channel<NsdServiceInfo>(capacity = Channel.UNLIMITED)
        val listener = object : NsdManager.DiscoveryListener {
            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                // With an unlimited channel trySend only fails after close, so a late callback
                // after the stop is dropped.
                found.trySend(serviceInfo)
            }

            override fun onServiceLost(serviceInfo: NsdServiceInfo) = Unit
            override fun onDiscoveryStarted(serviceType: String) = Unit
            override fun onDiscoveryStopped(serviceType: String) = Unit
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                // Discovery couldn't even start; close the channel so the
                // collector below ends immediately.
                found.close()
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
        }

        val infos = mutableListOf<NsdServiceInfo>()
        // Throws when the platform rejects the call, for example on bad arguments; that ends the
        // search with no results.
        if (runCatching {
                manager.discoverServices(TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
            }.isFailure
        ) {
            return emptyList()
        }

        // The channel is not closed on a normal run, so collection ends at the timeout.
        try {
            withTimeoutOrNull(FIND_MS) {
                // Waits out the full FIND_MS on a normal run, even when hosts answered early.
                for (serviceInfo in found) infos.add(serviceInfo)
            }
        } finally {
            // Stopping discovery must happen before resolving, also when the caller is cancelled,
            // and failures are swallowed so a stop error never loses the hosts already found.
            runCatching { manager.stopServiceDiscovery(listener) }
        }

        // De-duplicate by service name, then resolve each to an address.
        return infos
            .distinctBy { it.serviceName }
            .mapNotNull { resolve(manager, it) }
    }

    /**
     * Resolve one discovered service to IP:port, or null on error/timeout.
     */
    private suspend fun resolve(nsd: NsdManager, info: NsdServiceInfo): Endpoint? =
        withTimeoutOrNull(RESOLVE_MS) {
            // Only the first of the failure, resolved and resolveService-throws paths may resume;
            // a second resume on the same continuation throws IllegalStateException.
            suspendCancellableCoroutine<Endpoint?> { continuation ->
                val settled = AtomicBoolean(false)
                val listener = object : NsdManager.ResolveListener {
                    override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                        if (settled.compareAndSet(false, true)) {
                            continuation.resume(null)
                        }
                    }

                    // A resolved service with no host address still settles the call, returning
                    // null so mapNotNull drops it.
                    override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                        val address = serviceInfo.host?.hostAddress
                        val endpoint = if (address.isNullOrBlank()) {
                            null
                        } else {
                            Endpoint(host = address, port = serviceInfo.port)
                        }
                        if (settled.compareAndSet(false, true)) {
                            continuation.resume(endpoint)
                        }
                    }
                }

                // Before API 34 cancellation from the timeout cannot stop the platform resolve, so a
                // late callback can arrive and the settled flag keeps it from resuming.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    continuation.invokeOnCancellation { runCatching { nsd.stopServiceResolution(listener) } }
                }
                runCatching { nsd.resolveService(info, listener) }
                    .onFailure {
                        if (settled.compareAndSet(false, true)) {
                            continuation.resume(null)
                        }
                    }
            }
        }

    private fun manager(context: Context): NsdManager =
        context.applicationContext.getSystemService(Context.NSD_SERVICE) as NsdManager
}
