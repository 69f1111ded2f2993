/*
 * Turns a Location's config into a VpnProfile registered with ProfileManager under the name
 * "country city", or reports NO_CONFIG.
 */
package com.lorvidor.remote

import android.content.Context
import com.lorvidor.core.ProfileManager
import com.lorvidor.core.VpnProfile
import com.lorvidor.models.Location

object Profile {
    enum class ConnectionErrors { NO_ERROR, NO_CONFIG }

    /** Makes the VPN profile for a location from its OpenVPN config, stored under its profile name. */
    fun getProfile(context: Context, location: Location): ConnectionErrors {
        // isBlank covers empty and whitespace-only configs, which register nothing.
        if (location.config.isBlank()) return ConnectionErrors.NO_CONFIG
        ProfileManager.getInstance(context).addProfile(VpnProfile(location.profileName, location.config))
        return ConnectionErrors.NO_ERROR
    }
}
