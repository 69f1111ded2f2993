/*
 * Opens the app's private SharedPreferences at process start and plants a Timber debug tree. Other
 * code reaches the prefs through the companion.
 */
package com.lorvidor.base

import android.app.Application
import android.content.SharedPreferences
import timber.log.Timber

class AppApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        prefs = getSharedPreferences("PREFERENCE_NAME_VPN", MODE_PRIVATE)
        Timber.plant(Timber.DebugTree())
    }

    companion object {
        /**
         * Reading it before Application.onCreate has run throws
         * UninitializedPropertyAccessException.
         */
        lateinit var prefs: SharedPreferences

        /** Whether the VPN is up; set by the main screen as the connection state changes. */
        var isStarted = false
    }
}
