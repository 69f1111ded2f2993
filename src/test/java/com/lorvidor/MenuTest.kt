/*
 * Checks the main screen's drawer and its remove-ads entry. Contact, rate and share each send one
 * intent outside the app, and apps opens an app activity. Purchase opens the purchase screen, or
 * shows a subscription dialog once the ADS12 flag is set.
 */
package com.lorvidor

import android.content.Intent
import android.net.Uri
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.lorvidor.activities.AppPurchaseActivity
import com.lorvidor.activities.ApplicationActivity
import com.lorvidor.activities.MainActivity
import com.lorvidor.base.AppApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MenuTest {
    private lateinit var host: Host

    @Before
    fun setUp() {
        // Set before the Host and any activity exist, so the app's API base is this local address
        // for the whole test.
        System.setProperty("api.url", "http://localhost:9/")
        host = Host()
    }

    @Test
    fun drawerItemsDoWhatTheySay() {
        // Launched with a data URI; the test expects the drawer to be open right away.
        host.launch(MainActivity::class.java, Intent(host.app, MainActivity::class.java).setData(Uri.parse("https://example.com/menu")))
        val drawer = host.views("drawerLayout")[0] as DrawerLayout
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        // Cleared so the three taps' intents are the only entries, in tap order, for the
        // destructuring below. That destructuring throws if there are fewer than three.
        host.outside.clear()
        listOf("navContact", "navRate", "navShare").forEach { host.tap(it) }
        val (contact, rate, share) = host.outside
        // Contact and share are wrapped: their inner intent is in EXTRA_INTENT.
        assertEquals(Intent.ACTION_SEND, contact.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        assertEquals("market://details?id=com.speed.vpn.co", rate.dataString)
        assertTrue(share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("com.speed.vpn.co"))
        host.tap("navApps")
        assertTrue(host.top is ApplicationActivity)
    }

    @Test
    fun removeAdsGoesToBillingOrShowsTheSubscription() {
        host.launch(MainActivity::class.java)
        host.tap("purchase")
        assertTrue(host.top is AppPurchaseActivity)
        host.tap("txtStatMonthly")
        assertEquals("Purchases are not available on this device", ShadowToast.getTextOfLatestToast())
        assertFalse(AppApplication.prefs.getBoolean("ADS12", false))
        host.tap("exit")
        assertTrue(host.top is MainActivity)

        AppApplication.prefs.edit().putBoolean("ADS12", true).apply()
        // A fresh Host, so MainActivity is created after the flag was written.
        val main = Host().apply { launch(MainActivity::class.java) }
        main.tap("purchase")
        assertTrue(main.dialog().contains("Manage subscription"))
        assertTrue(main.top is MainActivity)
    }
}
