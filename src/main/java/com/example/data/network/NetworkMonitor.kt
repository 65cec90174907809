/*
 * Tracks whether the device can really reach the internet and publishes the result as three state
 * flows: an online flag, a ConnectionType and a French status message. System network callbacks
 * and the constructor all lead into triggerReachabilityCheck. That method first honours two manual
 * overrides; otherwise it launches a background job that reads the active network's capabilities,
 * then runs a socket probe with an HTTP fallback. The overrides, forcedOnline and
 * simulatedOffline, are shared between the caller's thread and the IO coroutines, so each
 * coroutine rechecks them before writing and a manual setting wins over a slower probe.
 */
package com.example.data.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class NetworkMonitor(context: Context) {
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * SupervisorJob keeps one failed probe coroutine from cancelling the scope, so later checks
     * can still launch; Dispatchers.IO suits the blocking socket and HTTP calls.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * The three flows start optimistic (online, WIFI_WITH_INTERNET, a connected message) and keep
     * those values until the first background check finishes.
     */
    private val _isOnline = MutableStateFlow(true)
    val isOnline = _isOnline.asStateFlow()

    private val _connectionType = MutableStateFlow<ConnectionType>(ConnectionType.WIFI_WITH_INTERNET)
    val connectionType = _connectionType.asStateFlow()

    private val _statusMessage = MutableStateFlow<String>("Connecté")
    val statusMessage = _statusMessage.asStateFlow()

    /**
     * A null value means follow real probes, true pins online and false pins offline. Only
     * setForceOnline writes it and never back to null, so once that method is called every
     * background job returns at its first check.
     */
    private var forcedOnline: Boolean? = null
    /**
     * A second offline switch, set by setSimulatedOffline and also by setForceOnline to the
     * opposite of its argument; while it is true, checks report offline without probing.
     */
    private var simulatedOffline: Boolean = false

    /**
     * Every event reruns the full check instead of using the callback's network, so the result
     * always reflects connectivityManager.activeNetwork rather than whichever network fired the
     * event.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            triggerReachabilityCheck()
        }

        override fun onLost(network: Network) {
            triggerReachabilityCheck()
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            triggerReachabilityCheck()
        }
    }

    init {
        try {
            // The request asks only for networks with the INTERNET capability, so the callbacks
            // concern such networks.
            val requestBuilder = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            connectivityManager.registerNetworkCallback(requestBuilder.build(), networkCallback)
        } catch (e: Exception) {
        }
        
        // Initial network assessment
        triggerReachabilityCheck()
    }

    /**
     * Callable from any thread. The override branches write the flows synchronously, while the
     * normal path returns at once and updates them later from an IO coroutine. Several quick calls
     * can launch overlapping probes, and whichever finishes last sets the final state.
     */
    fun triggerReachabilityCheck() {
        if (forcedOnline == true) {
            _isOnline.value = true
            _connectionType.value = ConnectionType.WIFI_WITH_INTERNET
            _statusMessage.value = "Connecté à Internet"
            return
        }

        // forcedOnline == false is tested as well, although setForceOnline(false) also sets
        // simulatedOffline, so either flag alone leads here.
        if (simulatedOffline || forcedOnline == false) {
            _isOnline.value = false
            _connectionType.value = ConnectionType.NONE
            _statusMessage.value = "Impossible de contacter le serveur. Mode hors-ligne."
            return
        }

        // Probe off the UI thread for TRUE internet access.
        scope.launch {
            // An override may have been set between launch and start; rechecking forcedOnline
            // keeps this job from overwriting a manual state.
            if (forcedOnline != null) return@launch

            val activeNetwork = connectivityManager.activeNetwork
            if (activeNetwork == null) {
                if (forcedOnline != null) return@launch
                _isOnline.value = false
                _connectionType.value = ConnectionType.NONE
                _statusMessage.value = "Aucune connexion Internet"
                return@launch
            }

            // getNetworkCapabilities can return null when the network has disappeared since the
            // previous call; that case is handled like a network without INTERNET.
            val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
            if (capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                if (forcedOnline != null) return@launch
                _isOnline.value = false
                _connectionType.value = ConnectionType.NONE
                _statusMessage.value = "Aucune connexion Internet"
                return@launch
            }

            // Transports are read before the slow probe, so the reported type describes the
            // network as it was when the check started.
            val isWifi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            val isCellular = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)

            // The INTERNET capability only means the network claims access; the probe confirms
            // that a remote endpoint actually answers.
            val realInternetAvailable = probeRealInternetAccess()
            // The probe can take over 5 s (1.5 s socket, plus 2 s connect and 2 s read), so the
            // overrides are checked again afterwards.
            if (forcedOnline != null || simulatedOffline) return@launch

            if (realInternetAvailable) {
                _isOnline.value = true
                if (isWifi) {
                    _connectionType.value = ConnectionType.WIFI_WITH_INTERNET
                    _statusMessage.value = "Wi-Fi connecté à Internet"
                } else if (isCellular) {
                    _connectionType.value = ConnectionType.CELLULAR
                    _statusMessage.value = "Données mobiles connectées"
                } else {
                    _connectionType.value = ConnectionType.OTHER
                    _statusMessage.value = "Connecté à Internet"
                }
            } else {
                _isOnline.value = false
                // Only Wi-Fi gets a distinct no-internet type; a cellular or other network that
                // fails the probe is reported as NONE, just like having no network.
                if (isWifi) {
                    _connectionType.value = ConnectionType.WIFI_NO_INTERNET
                    _statusMessage.value = "Wi-Fi connecté mais SANS accès Internet"
                } else {
                    _connectionType.value = ConnectionType.NONE
                    _statusMessage.value = "Impossible de contacter le serveur distant"
                }
            }
        }
    }

    /**
     * Checks for real internet access.
     * Order: raw TCP to PROBE_HOST:PROBE_PORT (8.8.8.8:53, DNS) → HTTP generate_204 (PROBE_URL).
     */
    private fun probeRealInternetAccess(): Boolean {
        // The HTTP request runs only when the socket attempt fails, so a reachable socket target
        // settles the check with a single TCP handshake.
        if (canOpenSocket(PROBE_HOST, PROBE_PORT, timeoutMs = 1500)) {
            return true
        }
        return canReachHttpGenerate204()
    }

    private fun canOpenSocket(host: String, port: Int, timeoutMs: Int): Boolean {
        return try {
            // use closes the socket whether connect returns or throws; a completed TCP handshake
            // alone counts as reachable, and no data is sent.
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port), timeoutMs)
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    private fun canReachHttpGenerate204(): Boolean {
        return try {
            val url = URL(PROBE_URL)
            val connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = 2000
            connection.readTimeout = 2000
            connection.requestMethod = "GET"
            connection.useCaches = false
            // Reading responseCode sends the request and blocks until headers arrive; a timeout or
            // any other exception makes the method return false.
            val code = connection.responseCode
            connection.disconnect()
            // Success and redirect codes both count, e.g. 204 or 302 give true, while 404 or 500
            // give false.
            code in 200..399
        } catch (e: Exception) {
            false
        }
    }

    /**
     * online=true gives forcedOnline=true and simulatedOffline=false; online=false gives
     * forcedOnline=false and simulatedOffline=true. The flows are written directly rather than
     * through triggerReachabilityCheck, with an offline message that differs from the one that
     * method writes.
     */
    fun setForceOnline(online: Boolean) {
        forcedOnline = online
        simulatedOffline = !online
        if (online) {
            _isOnline.value = true
            _connectionType.value = ConnectionType.WIFI_WITH_INTERNET
            _statusMessage.value = "Connecté à Internet"
        } else {
            _isOnline.value = false
            _connectionType.value = ConnectionType.NONE
            _statusMessage.value = "Impossible de contacter le serveur. Vérifiez votre connexion Internet."
        }
    }

    /**
     * Turning simulation on writes the offline state at once. Turning it off reruns the check,
     * which still reports offline if setForceOnline(false) was called earlier, because
     * forcedOnline stays false.
     */
    fun setSimulatedOffline(offline: Boolean) {
        simulatedOffline = offline
        if (offline) {
            _isOnline.value = false
            _connectionType.value = ConnectionType.NONE
            _statusMessage.value = "Connexion Internet requise. Mode hors-ligne."
        } else {
            triggerReachabilityCheck()
        }
    }
    
    fun isSimulatedOffline(): Boolean = simulatedOffline

    private companion object {
        // The probe targets are settings (system properties), so that tests and local runs point
        // them at this machine.
        val PROBE_HOST: String = System.getProperty("adelia.probe.host", "8.8.8.8")
        /**
         * These values are read once when the companion is initialised, so later changes to the
         * system properties have no effect; a non-numeric port property makes toInt throw during
         * that initialisation.
         */
        val PROBE_PORT: Int = System.getProperty("adelia.probe.port", "53").toInt()
        val PROBE_URL: String = System.getProperty("adelia.probe.url", "https://connectivitycheck.gstatic.com/generate_204")
    }
}
