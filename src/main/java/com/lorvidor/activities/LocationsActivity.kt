/*
 * Lets the user pick a server, with an Auto entry first and then every server in the locally
 * stored list. A tapped row goes back to the caller as a Location extra under
 * Main.SELECTED_LOCATION_KEY with RESULT_OK, and the screen finishes. The back view finishes it
 * with no result.
 */
package com.lorvidor.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.lorvidor.R
import com.lorvidor.adapters.LocationsAdapter
import com.lorvidor.base.Main
import com.lorvidor.db.LocationsDatabase
import com.lorvidor.models.Location
import com.lorvidor.utils.Constants

/** Lists Auto and the stored servers; a pick is returned to the main screen. */
class LocationsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Constants.OPEN = true
        setContentView(R.layout.activity_locations)
        val locations = listOf(Location.auto()) + LocationsDatabase.getInstance(this).locationsDao().getServers()
        findViewById<RecyclerView>(R.id.list).adapter = LocationsAdapter(locations) {
            setResult(RESULT_OK, Intent().putExtra(Main.SELECTED_LOCATION_KEY, it))
            finish()
        }
        findViewById<View>(R.id.back).setOnClickListener { finish() }
    }

    override fun onDestroy() {
        // Undoes the set made in onCreate, whether the screen closed through a pick or through
        // back.
        Constants.OPEN = false
        super.onDestroy()
    }
}
