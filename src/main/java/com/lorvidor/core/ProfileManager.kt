/*
 * Keeps VPN profiles in memory in one shared instance, keyed by UUID string with at most one per
 * name. The companion also holds the connected profile.
 */
package com.lorvidor.core

import android.content.Context
import java.util.concurrent.ConcurrentHashMap

class ProfileManager private constructor() {
    private val profiles = ConcurrentHashMap<String, VpnProfile>()

    /** Adds a profile, replacing any of the same name. */
    fun addProfile(profile: VpnProfile) {
        // Each new profile has a fresh UUID key, so entries with the same name are removed first
        // to keep names unique.
        profiles.values.removeAll { it.name == profile.name }
        profiles[profile.uuid.toString()] = profile
    }

    /**
     * first throws NoSuchElementException when no profile has the name.
     */
    fun getProfileByName(name: String) = profiles.values.first { it.name == name }

    companion object {
        private val instance = ProfileManager()

        /** The profile the service last started, until the user disconnects. */
        var connectedProfile: VpnProfile? = null

        fun getInstance(context: Context) = instance

        fun get(context: Context, uuid: String): VpnProfile? = instance.profiles[uuid]

        fun updateLRU(context: Context, profile: VpnProfile?) {
            profile?.lastUsed = System.currentTimeMillis()
        }

        fun setConntectedVpnProfileDisconnected(context: Context) {
            connectedProfile = null
        }
    }
}
