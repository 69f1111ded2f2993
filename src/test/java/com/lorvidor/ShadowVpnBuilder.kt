/*
 * Shadows VpnService.Builder so each package excluded from the tunnel is recorded in a shared list
 * that tests can read.
 */
package com.lorvidor

import android.net.VpnService
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/** Robolectric has no package service behind VpnService.Builder: this records the apps left out. */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    private lateinit var real: VpnService.Builder

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder {
        disallowed += packageName
        return real
    }

    companion object {
        /**
         * Held in a companion object, so it outlives Builder instances and tests; no code here
         * clears it.
         */
        val disallowed = mutableListOf<String>()
    }
}
