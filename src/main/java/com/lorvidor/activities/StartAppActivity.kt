/*
 * Acts as the launch screen. It locks the screen to portrait, applies the app theme and, on
 * Android 13 and later, asks for the notification permission if it has not been granted. If the
 * stored FIRST_RUN flag is false, it goes straight to MainActivity. Otherwise it shows an intro
 * pager with a dots indicator, clickable privacy and terms links, and close and start buttons.
 * Either button sets FIRST_RUN to false and opens MainActivity, so the intro appears only until
 * one of them is tapped.
 */
package com.lorvidor.activities

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.style.ClickableSpan
import android.util.Log
import android.util.Pair
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.lorvidor.R
import com.lorvidor.adapters.IntroPagerAdapter
import com.lorvidor.base.AppApplication
import com.lorvidor.databinding.ActivityIntroBinding
import com.lorvidor.utils.Utils
import java.util.Locale

class StartAppActivity : AppCompatActivity(), View.OnClickListener {

    private val binding: ActivityIntroBinding by lazy {
        ActivityIntroBinding.inflate(layoutInflater)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        super.onCreate(savedInstanceState)

        // Set before setContentView so the inflated views pick up this theme.
        setTheme(R.style.BaseTheme_AppTheme)

        setContentView(binding.root)

        // Writes "en" under a fixed key on every launch, replacing any earlier value.
        AppApplication.prefs.edit().putString("azaz","en").apply()
        Log.e("XXXas1", "azaz")
        Log.e("XXXas", Locale.getDefault().language)

        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older
        // versions skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && PackageManager.PERMISSION_DENIED == ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS
            )
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                1
            )

        }

        // FIRST_RUN defaults to true, so when no value is stored the intro is shown.
        if (!AppApplication.prefs.getBoolean(FIRST_RUN, true)) {
            startMainActivity()
        } else {
            val adapter = IntroPagerAdapter()
            binding.viewpager.adapter = adapter
            binding.dotsIndicator.setViewPager(binding.viewpager)
            binding.viewpager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) { }

                override fun onPageSelected(position: Int) {
                    // The close button appears only on the last page. For example, with a count of
                    // 3 it shows at position 2 and hides at positions 0 and 1.
                    binding.close.visibility = if (position == adapter.count - 1)
                        View.VISIBLE
                    else
                        View.GONE
                }

                override fun onPageScrollStateChanged(state: Int) { }
            })

            // Passes the label text and two pairs, each pairing a substring with a ClickableSpan
            // that opens the matching link.
            Utils.setPartsOfTextViewClickable(
                binding.privacyLabel,
                getString(R.string.privacy_and_terms_intro_label),
                Pair(getString(R.string.privacy_policy), object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        val intent = Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(getString(R.string.privacy_policy_link))
                        )
                        // startActivity throws when no app can handle the link. The exception is
                        // only logged, and the user stays on the intro.
                        try {
                            startActivity(intent)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }),
                Pair(getString(R.string.terms_and_conditions), object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        val intent = Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(getString(R.string.terms_and_conditions_link))
                        )
                        try {
                            startActivity(intent)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                })
            )

            // Both buttons share onClick, so either one ends the intro the same way.
            binding.run {
                close.setOnClickListener(this@StartAppActivity)
                start.setOnClickListener(this@StartAppActivity)
            }
        }
    }

    override fun onClick(v: View) {
        // apply updates the in-memory preferences at once and writes to disk in the background.
        // Later reads in this process therefore see false.
        AppApplication.prefs.edit().putBoolean(FIRST_RUN, false).apply()
        startMainActivity()
    }

    private fun startMainActivity() {
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing here removes the intro, so pressing Back in MainActivity does not return to
        // it.
        finish()
    }

    companion object {
        /**
         * Key for a boolean preference; when no value is stored, it is read as true.
         */
        const val FIRST_RUN = "first_run"
    }

}
