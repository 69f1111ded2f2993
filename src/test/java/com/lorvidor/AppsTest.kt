/*
 * Robolectric test of the app-exclusion screen. It installs three packages and launches
 * ApplicationActivity. It then checks the listed names, the count text and the stored excluded set
 * across a switch tap, a relaunch and a reset.
 */
package com.lorvidor

import android.Manifest
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.widget.TextView
import com.lorvidor.activities.ApplicationActivity
import com.lorvidor.base.AppApplication
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppsTest {
    @Test
    fun appsWithInternetAreListedAndTheExcludedOnesStored() {
        val host = Host()
        // Two packages request INTERNET and one only CAMERA, and the expected list holds just the
        // two, Alpha before bravo regardless of case.
        for ((name, permission) in listOf("bravo" to Manifest.permission.INTERNET, "Alpha" to Manifest.permission.INTERNET, "Camera" to Manifest.permission.CAMERA)) {
            shadowOf(host.app.packageManager).installPackage(PackageInfo().apply {
                packageName = "com.example.${name.lowercase()}"
                requestedPermissions = arrayOf(permission)
                applicationInfo = ApplicationInfo().apply { nonLocalizedLabel = name }
            })
        }
        host.launch(ApplicationActivity::class.java)
        assertEquals(listOf("Alpha", "bravo"), host.views("name").map { (it as TextView).text.toString() })
        assertEquals("2 apps use the VPN", (host.views("count")[0] as TextView).text)

        // Row index 1 is bravo, so switching it off should store exactly its package.
        host.tap("toggle#1")
        assertEquals(setOf("com.example.bravo"), AppApplication.prefs.getStringSet(ApplicationActivity.APPS_NOT_USING_KEY, null))
        assertEquals("1 apps use the VPN", (host.views("count")[0] as TextView).text)
        // A fresh launch is expected to rebuild the count of 1 from the stored set.
        host.launch(ApplicationActivity::class.java)
        assertEquals("1 apps use the VPN", (host.views("count")[0] as TextView).text)

        // Reset is expected to store an empty set rather than remove the key, since a removed key
        // would read back as null.
        host.tap("reset")
        assertEquals(emptySet<String>(), AppApplication.prefs.getStringSet(ApplicationActivity.APPS_NOT_USING_KEY, null))
        assertEquals("2 apps use the VPN", (host.views("count")[0] as TextView).text)
    }
}
