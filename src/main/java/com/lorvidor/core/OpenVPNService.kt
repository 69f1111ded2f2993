/*
 * When started, looks up the profile by the UUID extra, stops any running OpenVPN process and
 * starts a new one with that profile's config. Each management line the process emits comes back
 * through processLine. That method forwards byte counts and state changes to VpnStatus and opens
 * or closes the tun interface. The current process, profile and tun descriptor are the state
 * shared between these steps. Binding with the START_SERVICE action returns a LocalBinder that
 * exposes the service itself.
 */
package com.lorvidor.core

import android.content.Intent
import android.net.VpnService
import android.os.Binder
import android.os.IBinder
import android.os.ParcelFileDescriptor
import com.lorvidor.R
import com.lorvidor.activities.ApplicationActivity
import com.lorvidor.base.AppApplication
import openvpn.OpenVpnProcess
import java.net.InetAddress

/** Runs the OpenVPN process for a profile and turns its management lines into VpnStatus calls. */
class OpenVPNService : VpnService() {

    inner class LocalBinder : Binder() {
        val service get() = this@OpenVPNService
    }

    private val binder = LocalBinder()
    private var process: OpenVpnProcess? = null
    private var profile: VpnProfile? = null
    private var tun: ParcelFileDescriptor? = null

    override fun onBind(intent: Intent?): IBinder? =
        if (intent?.action == START_SERVICE) binder else super.onBind(intent)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing extra or an unknown UUID starts nothing and tells the system not to restart
        // the service.
        val profile = intent?.getStringExtra(EXTRA_PROFILE)?.let { ProfileManager.get(this, it) }
            ?: return START_NOT_STICKY
        stopVPN()
        this.profile = profile
        ProfileManager.connectedProfile = profile
        process = OpenVpnProcess(profile.config, ::processLine).apply { start() }
        return START_NOT_STICKY
    }

    /** Handles one line of OpenVPN's management interface. */
    fun processLine(line: String) {
        // Example: ">BYTECOUNT:1024,2048" gives fields [1024, 2048], read as bytes in and out. For
        // a STATE line, the second field is the state name, the third the message and the fourth
        // the address.
        val fields = line.substringAfter(':').split(',')
        when {
            line.startsWith(">BYTECOUNT:") -> VpnStatus.updateByteCount(fields[0].toLong(), fields[1].toLong())
            line.startsWith(">STATE:") -> when (val state = fields[1]) {
                "ASSIGN_IP" -> openTun(fields[3])
                "EXITING" -> {
                    tun?.close()
                    tun = null
                    VpnStatus.updateStateString("NOPROCESS", "", R.string.state_noprocess, ConnectionStatus.LEVEL_NOTCONNECTED)
                }
                "CONNECTED" -> {
                    VpnStatus.updateStateString(state, fields[2], R.string.state_connected, ConnectionStatus.LEVEL_CONNECTED)
                    profile?.let { VpnStatus.setConnectedVPN(it.uuid.toString()) }
                }
                else -> VpnStatus.updateStateString(
                    state, fields[2], R.string.state_connecting, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET
                )
            }
            else -> VpnStatus.logInfo(line)
        }
    }

    /** Opens the tunnel for the address the server gave, leaving out the apps the user excluded. */
    private fun openTun(address: String) {
        val builder = Builder().setSession(profile?.name ?: "")
            .addAddress(InetAddress.getByName(address), 24)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
        AppApplication.prefs.getStringSet(ApplicationActivity.APPS_NOT_USING_KEY, null)?.forEach {
            // addDisallowedApplication throws for a package that is not installed. The error is
            // logged and the remaining exclusions still apply.
            try {
                builder.addDisallowedApplication(it)
            } catch (e: Exception) {
                VpnStatus.logException("addDisallowedApplication", e)
            }
        }
        tun = builder.establish()
    }

    fun stopVPN(): Boolean {
        val running = process ?: return false
        // Cleared before stopping, so a second call returns false instead of stopping the same
        // process again.
        process = null
        running.stopProcess()
        return true
    }

    override fun onDestroy() {
        stopVPN()
        super.onDestroy()
    }

    companion object {
        const val START_SERVICE = "de.blinkt.openvpn.START_SERVICE"
        const val EXTRA_PROFILE = "com.lorvidor.profileUUID"
    }
}
