/*
 * Checks how the main screen loads servers from a local MockWebServer. A /last-update reply stores
 * the ad ids and a stamp, and /servers is fetched again only when that stamp is new. A location
 * picked while a slow request is still pending stays shown after the request ends.
 */
package com.lorvidor

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.lorvidor.activities.LocationsActivity
import com.lorvidor.activities.MainActivity
import com.lorvidor.base.AppApplication
import com.lorvidor.db.LocationsDatabase
import com.lorvidor.models.Location
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ServersTest {
    private val lastUpdate = """{"data":"s1","app_url_speed":"http://speed","banner_id":"b1","interstitial_id":"i1"}"""

    @Test
    fun serversComeFromTheApiOnlyWhenTheStampChanges() {
        val api = MockWebServer()
        // Replies are served in request order: last-update, servers, then last-update again for
        // the second launch.
        api.enqueue(MockResponse().setBody(lastUpdate))
        api.enqueue(MockResponse().setBody("""{"error":"unverified","lastUpdate":"s1","servers":[
            {"country":"DE","city":"Berlin","config":"remote localhost 1"},{"country":"NL","city":"Amsterdam","config":"x"}]}"""))
        api.enqueue(MockResponse().setBody(lastUpdate))
        System.setProperty("api.url", api.url("/").toString())

        val host = Host()
        host.launch(MainActivity::class.java)
        // An extra 2 s so both requests and the database write finish before the checks.
        host.settle(2000)
        assertEquals("b1", AppApplication.prefs.getString("banner_id", null))
        assertEquals("http://speed", AppApplication.prefs.getString("app_url_speed", null))
        assertEquals(2, LocationsDatabase.getInstance(host.app).locationsDao().getServers().size)
        assertTrue(host.dialog().contains("Warning"))
        assertEquals(View.GONE, host.views("loadingLayout")[0].visibility)
        assertEquals(View.VISIBLE, host.views("container")[0].visibility)

        Host().launch(MainActivity::class.java)
        // The second launch sees the same stamp s1, so it asks only /last-update: three requests
        // in all.
        assertEquals(3, api.requestCount)
        assertTrue(api.takeRequest().path!!.startsWith("/last-update"))
        assertTrue(api.takeRequest().path!!.startsWith("/servers"))
        assertTrue(api.takeRequest().path!!.startsWith("/last-update"))
        api.shutdown()
    }

    @Test
    fun aPickedLocationShowsOnTheMainScreen() {
        val api = MockWebServer()
        // Headers are held back 3 s, so the request is still open while the location is picked.
        api.enqueue(MockResponse().setResponseCode(404).setHeadersDelay(3, TimeUnit.SECONDS))
        System.setProperty("api.url", api.url("/").toString())
        val host = Host()
        LocationsDatabase.getInstance(host.app).locationsDao()
            .insertServers(listOf(Location("DE", "Berlin", "c"), Location("NL", "Amsterdam", "c")))
        host.launch(MainActivity::class.java)
        // Advances the main looper's fake clock 10 s, running delayed main-thread tasks without
        // waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(View.GONE, host.views("loadingLayout")[0].visibility)
        host.tap("locationSelector")
        assertTrue(host.top is LocationsActivity)
        // Auto comes first, so name#2 is the third row, Netherlands.
        assertEquals(listOf("Auto", "Germany", "Netherlands"), host.views("name").map { (it as TextView).text })
        host.tap("name#2")
        assertTrue(host.top is MainActivity)
        assertEquals("Netherlands, Amsterdam", (host.views("currentCountry")[0] as TextView).text)
        // Long enough for the delayed 404 to arrive; the pick must survive it.
        host.settle(3000)
        assertEquals("Netherlands, Amsterdam", (host.views("currentCountry")[0] as TextView).text)
        api.shutdown()
    }
}
