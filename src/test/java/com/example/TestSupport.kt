/*
 * Gives every test the same starting point. reset, called from each test class's init, fakes a
 * Wi-Fi connection with internet and aims the adelia.probe system properties at a socket on this
 * machine, then clears the database singleton and the signed-in user. repository hands tests the
 * private repository of a launched MainActivity through reflection.
 */
package com.example

import com.example.data.local.AdeliaDatabase
import com.example.data.repository.AdeliaRepository
import com.google.firebase.auth.FirebaseAuth
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Test plumbing: the internet probe points at a listener on this machine, and each test starts
 * with a fresh database singleton and no signed-in Firebase user (the stand-ins live as long as the
 * test JVM, so tests use their own names, emails and phones).
 */
object TestSupport {
    /**
     * Port 0 takes any free port and the socket is made once per JVM; a daemon thread accepts each
     * connection and closes it at once without reading or answering, with runCatching keeping the
     * loop alive after an error.
     */
    private val probe: ServerSocket by lazy {
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).also { server ->
            thread(isDaemon = true) { while (true) runCatching { server.accept().close() } }
        }
    }

    /** The device is on Wi-Fi with internet, and the probe reaches the listener. */
    fun online() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // Tied to the active network, so the app asking about the active network's capabilities
        // sees Wi-Fi with internet.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        System.setProperty("adelia.probe.host", "127.0.0.1")
        System.setProperty("adelia.probe.port", probe.localPort.toString())
        System.setProperty("adelia.probe.url", "http://127.0.0.1:${probe.localPort}/generate_204")
    }

    /** The repository MainActivity built, to set up what a test starts from. */
    fun repository(activity: MainActivity): AdeliaRepository =
        MainActivity::class.java.getDeclaredField("repository").apply { isAccessible = true }.get(activity) as AdeliaRepository

    fun reset() {
        online()
        AdeliaDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        // FirebaseAuth is one in-memory object for the whole JVM, so earlier tests' accounts
        // remain; only the signed-in user is cleared.
        FirebaseAuth.getInstance().signOut()
    }
}
