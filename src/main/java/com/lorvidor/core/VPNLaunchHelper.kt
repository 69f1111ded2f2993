/*
 * Starts OpenVPNService with the profile's UUID as the only extra, and the service looks the
 * profile up by it.
 */
package com.lorvidor.core

import android.content.Context
import android.content.Intent

object VPNLaunchHelper {
    fun startOpenVpn(profile: VpnProfile, context: Context, isSubscribed: Boolean) {
        context.startService(
            Intent(context, OpenVPNService::class.java).putExtra(OpenVPNService.EXTRA_PROFILE, profile.uuid.toString())
        )
    }
}
