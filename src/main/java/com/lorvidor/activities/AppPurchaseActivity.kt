/*
 * Shows the upgrade screen in portrait. Its monthly button goes to a Purchase helper built for
 * this activity, and the exit icon closes the screen.
 */
package com.lorvidor.activities

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.lorvidor.R
import com.lorvidor.utils.Purchase

class AppPurchaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upgrade)
        // A single Purchase instance is created with the screen and reused by every tap on the
        // monthly button.
        val purchase = Purchase(this)
        // Any exception while finding the views or attaching listeners is caught and ignored, so
        // the screen still shows.
        try {
            findViewById<Button>(R.id.txtStatMonthly).setOnClickListener {
                runOnUiThread {
                    purchase.productPurchase()
                }
            }
            findViewById<ImageView>(R.id.exit).setOnClickListener {
                finish()
            }
        } catch (e: Exception) {
        }
    }

}
