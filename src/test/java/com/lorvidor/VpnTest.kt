/*
 * Exercises a VPN session end to end against a local TCP server, the refusals before a connect,
 * and how OpenVPNService turns management lines into state and byte-count callbacks. mainWith
 * stores exactly one server, so Auto picks it. The server writes a tunnel address line and then
 * echoes every byte, which is what OpenVpnProcess reads to report CONNECTED and traffic.
 */
package com.lorvidor

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.widget.TextView
import com.lorvidor.activities.ApplicationActivity
import com.lorvidor.activities.MainActivity
import com.lorvidor.base.AppApplication
import com.lorvidor.core.ConnectionStatus
import com.lorvidor.core.OpenVPNService
import com.lorvidor.core.VpnStatus
import com.lorvidor.db.LocationsDatabase
import com.lorvidor.models.Location
import com.lorvidor.remote.Profile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class VpnTest {
    private lateinit var host: Host

    @Before
    fun setUp() {
        System.setProperty("api.url", "http://localhost:9/")
        host = Host()
    }

    /** The main screen on Auto, with one stored server: Auto connects to it. */
    private fun mainWith(config: String) {
        LocationsDatabase.getInstance(host.app).locationsDao().apply {
            // Clearing first leaves exactly one server, whatever an earlier step stored.
            deleteServers()
            insertServers(listOf(Location("NL", "Amsterdam", config)))
        }
        host.launch(MainActivity::class.java)
    }

    private fun text(id: String) = (host.views(id)[0] as TextView).text.toString()

    @Test
    fun connectsToTheServerAndDisconnects() {
        // Port 0 picks a free port, which goes into the config below.
        val server = ServerSocket(0)
        thread {
            server.accept().use { s ->
                s.getOutputStream().write("10.8.0.7\n".toByteArray())
                s.getInputStream().copyTo(s.getOutputStream())
            }
        }
        // Set before connecting; the test expects the service to exclude this package through
        // VpnService.Builder.
        AppApplication.prefs.edit().putStringSet(ApplicationActivity.APPS_NOT_USING_KEY, setOf("com.example.off")).apply()
        mainWith("client\nremote localhost ${server.localPort}\n")
        host.tap("connect")
        // OpenVpnProcess reports a byte count only after 2 s, so this wait covers at least one
        // report.
        host.settle(3000)
        assertEquals("Connected", text("txtStat"))
        assertEquals("Connected to Netherlands, Amsterdam", ShadowToast.getTextOfLatestToast())
        // Expects a rate in B or KB per second that is not zero.
        assertTrue(text("textDownload").matches(Regex("↓: [0-9.]+ (B|KB)/s")) && !text("textDownload").startsWith("↓: 0.0"))
        assertTrue(ShadowVpnBuilder.disallowed.contains("com.example.off"))

        host.tap("disconnect")
        assertEquals("Connect", text("txtStat"))
        assertFalse(AppApplication.isStarted)
        server.close()
    }

    @Test
    fun connectStopsOnNoNetworkOrABadConfig() {
        // Launched without mainWith; the test expects a generic failure toast.
        host.launch(MainActivity::class.java)
        host.tap("connect")
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast())

        mainWith("client\nremote localhost 9\n")
        val cm = host.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetworkInfo
        shadowOf(cm).setActiveNetworkInfo(null)
        host.tap("connect")
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast())
        // With no internet, no service start is even requested.
        assertNull(shadowOf(host.app).peekNextStartedService())

        shadowOf(cm).setActiveNetworkInfo(network)
        mainWith("client\ndev tun\n")
        host.tap("connect")
        assertTrue(host.dialog().contains("The configuration names no remote server"))
        // A blank config gives NO_CONFIG straight from Profile.getProfile.
        assertEquals(Profile.ConnectionErrors.NO_CONFIG, Profile.getProfile(host.app, Location("NL", "Amsterdam", " ")))
    }

    @Test
    fun managementLinesBecomeStatesAndByteRates() {
        val seen = mutableListOf<String>()
        val listener = object : VpnStatus.StateListener, VpnStatus.ByteCountListener {
            override fun updateState(state: String, logmessage: String, localizedResId: Int, level: ConnectionStatus, intent: Intent?) {
                seen += "$state $level"
            }
            override fun setConnectedVPN(uuid: String) {}
            override fun updateByteCount(`in`: Long, out: Long, diffIn: Long, diffOut: Long) {
                seen += "$diffIn/$diffOut"
            }
        }
        // Adding the state listener replays the current state, hence the NOPROCESS entry first in
        // the expected list.
        VpnStatus.addStateListener(listener)
        VpnStatus.addByteCountListener(listener)
        val service = Robolectric.buildService(OpenVPNService::class.java).create().get()
        // Fed straight to processLine, with no process or socket.
        listOf(
            ">STATE:1,CONNECTED,SUCCESS,10.8.0.2,,,,", ">BYTECOUNT:300,100", ">BYTECOUNT:500,150",
            ">STATE:2,EXITING,,,,,,", ">BYTECOUNT:40,10"
        ).forEach(service::processLine)
        // Removed because VpnStatus is shared and would keep calling this listener in later tests.
        VpnStatus.removeStateListener(listener)
        VpnStatus.removeByteCountListener(listener)
        // Diffs: 500-300 = 200 and 150-100 = 50. After EXITING the count starts again, so 40/10 is
        // its own diff.
        assertEquals(
            listOf("NOPROCESS LEVEL_NOTCONNECTED", "CONNECTED LEVEL_CONNECTED", "300/100", "200/50", "NOPROCESS LEVEL_NOTCONNECTED", "40/10"),
            seen
        )
    }
}
