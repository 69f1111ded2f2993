/*
 * Runs the VPN home screen: it loads ad and server settings from the network, shows the chosen
 * location, and drives connect and disconnect through the OpenVPN core. At creation, updateServers
 * runs on an IO coroutine and stores the ad unit ids in shared preferences. When the server's
 * last-update stamp differs from the stored one, it replaces the local server database through
 * getServers, then reveals the main content via continueOnCreate. A connect click picks a
 * location, builds its profile, and goes through startVPN and launchVPN to the VPN permission
 * request, whose result in onActivityResult starts OpenVPN. Connection state and traffic return
 * through the VpnStatus listeners registered in onResume, and updateUI switches the connect and
 * disconnect views; interstitial ads gate most clicks unless the stored ads flag is set.
 */
package com.lorvidor.base

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.IBinder
import android.os.PowerManager
import android.os.StrictMode
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.GravityCompat

import com.bumptech.glide.Glide
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog
import com.github.javiersantos.materialstyleddialogs.enums.Style
import com.github.ybq.android.spinkit.style.Wave
import com.google.android.ads.nativetemplates.NativeTemplateStyle
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.lorvidor.CleanManager
import com.lorvidor.R
import com.lorvidor.activities.AppPurchaseActivity
import com.lorvidor.activities.ApplicationActivity
import com.lorvidor.activities.LocationsActivity
import com.lorvidor.core.ConnectionStatus
import com.lorvidor.core.OpenVPNService
import com.lorvidor.core.ProfileManager
import com.lorvidor.core.VPNLaunchHelper
import com.lorvidor.core.VpnProfile
import com.lorvidor.core.VpnStatus
import com.lorvidor.databinding.ActivityMainBinding
import com.lorvidor.db.LocationsDatabase
import com.lorvidor.models.Location
import com.lorvidor.remote.Network
import com.lorvidor.remote.Profile
import com.lorvidor.utils.AdmobManager
import com.lorvidor.utils.Constants
import com.lorvidor.utils.Purchase
import com.lorvidor.utils.Utils

import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import timber.log.Timber

/**
 * Abstract so a subclass can supply isSubscribed; implementing both VpnStatus listener interfaces
 * lets the VPN core push state changes and byte counts into this screen while it is registered.
 */
abstract class Main : AppCompatActivity(), VpnStatus.ByteCountListener, VpnStatus.StateListener {
    /**
     * Set by the startActivity override and read and cleared in onPause, so an app-open ad is only
     * armed when the user leaves by some route other than this activity's own navigation.
     */
    internal var innerStartActivity = false

    internal var open: Boolean = false

    /**
     * Inflated lazily on first access, which is setContentView in onCreate; every view reference
     * goes through it.
     */
    protected val binding by lazy { ActivityMainBinding.inflate(layoutInflater) }

    /**
     * The server actually being connected, which differs from selectedLocation when auto mode
     * picks a random server; cleared by stopVPNConnection and used for the "connected to" toast.
     */
    private var locationToConnect: Location? = null
    /**
     * The user's choice from the locations screen; onProfilesLoadSuccess replaces null with
     * Location.auto(), so later code reads it with !!.
     */
    private var selectedLocation: Location? = null

    /**
     * Non-null only while the service binding set up in onResume is live; stopVPNConnection skips
     * stopping when it is null.
     */
    private var service: OpenVPNService? = null
    /**
     * Becomes true after any su command exits with status 0; launchVPN then stops running the tun
     * ownership command.
     */
    private var mCMFixed = false
    internal var show = false

    /**
     * Set in startVPN and read both by launchVPN and by the START_VPN_PROFILE branch of
     * onActivityResult, which needs it to still hold the same profile.
     */
    private var mSelectedProfile: VpnProfile? = null

    /**
     * Guards unbindService in onPause, because unbinding a connection that is not bound throws
     * IllegalArgumentException.
     */
    private var isServiceBound = false
    /**
     * Mirrors the stored "ADS12" flag; when true, ad views are hidden and clicks skip the
     * interstitial.
     */
    var adsCheck = false
    private var isSubscribed = false

    /**
     * The cast to LocalBinder assumes the in-process OpenVPNService binder; onServiceDisconnected
     * clears the reference if the service dies.
     */
    private val mConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, binder: IBinder) {
            service = (binder as OpenVPNService.LocalBinder).service
        }

        override fun onServiceDisconnected(className: ComponentName) {
            service = null
        }
    }

    /**
     * The private request codes tell onActivityResult apart which screen returned; hashKey and
     * app_url_speed are process-wide values filled in at startup.
     */
    companion object {
        const val CLEAR_LOG = "clear_log_connect"
        private const val START_VPN_PROFILE = 70
        const val FROM_NOTIFICATION_KEY = "from_notification"
        private const val SELECT_LOCATION_CODE = 89
        const val SELECTED_LOCATION_KEY = "selected_location"
        /**
         * Holds a Base64 SHA digest of a package signature, set in onCreate and sent by
         * getServers; it stays empty when that package is not installed.
         */
        var hashKey = ""
        var app_url_speed = ""
        private const val APP_UPDATE_CODE = 58
    }

    private val appUpdateManager: AppUpdateManager by lazy { AppUpdateManagerFactory.create(this) }
    lateinit var sharedPreference: SharedPreferences

    /**
     * Exceptions in coroutines launched with this handler are printed instead of crashing the app,
     * and invokeOnCompletion still receives them.
     */
    private val handler =
        CoroutineExceptionHandler { _, exception -> exception.printStackTrace() }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the activity starts in portrait without a rotation.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        super.onCreate(savedInstanceState)
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        setContentView(binding.root)
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())
        binding.loadingContent.indeterminateDrawable = Wave()

        // This private file holds the ad unit ids, "ADS12", "FIRST_RUN1", "app_url_speed" and
        // "REMOVE_CACHE_1"; other settings live in AppApplication.prefs.
        sharedPreference = getSharedPreferences("PREFERENCE_NAME_VPN", MODE_PRIVATE)
        Purchase(this)
        try {
            // Each signature overwrites hashKey, so with two signatures only the second one's
            // digest remains; Base64.DEFAULT also appends a trailing newline to the encoded value.
            val info: PackageInfo =
                packageManager.getPackageInfo("com.speed.vpn.co", PackageManager.GET_SIGNATURES)
            for (signature in info.signatures) {
                val md = MessageDigest.getInstance("SHA")
                md.update(signature.toByteArray())
                hashKey = Base64.encodeToString(md.digest(), Base64.DEFAULT)
                Log.e("XXX", hashKey)
            }
        } catch (e: PackageManager.NameNotFoundException) {

        } catch (e: NoSuchAlgorithmException) {
        }

        // Called now so the location label and connect listeners exist before the network reply;
        // updateServers calls it again on completion.
        onProfilesLoadSuccess()

        // Returns at once; the network work and the content reveal happen later on other threads.
        updateServers()
        adsCheck = sharedPreference.getBoolean("ADS12", false)
        // Captured once here, so the timer below only acts on a launch where the first server load
        // had not yet completed.
        val FIRST_RUN1 = sharedPreference.getBoolean("FIRST_RUN1", false)
        // Without the ads flag the content stays hidden behind the loading layout until
        // updateServers, getServers or the timer reveals it.
        if (adsCheck == false) {
            binding.purchase.visibility = VISIBLE
        } else {
            binding.myTemplate.visibility = GONE
            binding.purchase.visibility = GONE

            continueOnCreate()
        }

        if (adsCheck == false && AdmobManager.language != "ru") {
            // Initialize AdmobManager and load ads
            AdmobManager.init(this)
            AdmobManager.loadInterstitialAd(this)
            AdmobManager.initAds(this, binding.adViewLayout, binding.adViewLayout3)
            loadNativeAds()
        }

        var remainingTime = 0
        // Ticks every 5 s for 20 s and remainingTime grows by 5 per tick, so the check first
        // passes on the second tick (5, then 10 > 8); on a first run that reveals the content with
        // the fallback banner even if the server load is still pending.
        val loadingTimer = object : CountDownTimer(20000, 5000) {
            override fun onTick(millisUntilFinished: Long) {
                remainingTime += 5
                if (remainingTime > 8 && !FIRST_RUN1) {
                    runOnUiThread {
                        binding.container.visibility = VISIBLE
                        binding.loadingLayout.visibility = GONE
                        binding.adViewLayout.visibility = GONE
                        binding.adViewLayout1.visibility = VISIBLE
                    }
                }
            }

            override fun onFinish() {
            }
        }
        loadingTimer.start()
        try {
            // Posting to the main looper defers this block until onCreate has returned.
            Handler(mainLooper).post {
                binding.navHome.setOnClickListener(menuItemClickListener)

                val clickListener = View.OnClickListener {
                    binding.drawerLayout.openDrawer(GravityCompat.START)
                }
                binding.openMenu.setOnClickListener(clickListener)
                val data = intent.data
                // An intent with "launch_main_activity" is replayed as a successful location
                // result, so a location in its SELECTED_LOCATION_KEY extra is applied as if picked
                // in LocationsActivity, and a missing one falls back to auto.
                val isInApp: Boolean = intent.getBooleanExtra("launch_main_activity", false)

                if (isInApp) {
                    onActivityResult(SELECT_LOCATION_CODE, Activity.RESULT_OK, intent)
                } else if (data != null) {
                    // A deep link whose last path segment is "menu" opens the navigation drawer.
                    when (data.lastPathSegment) {
                        "menu" -> {
                            binding.openMenu.callOnClick()
                        }
                    }
                }

                binding.navRate.setOnClickListener(menuItemClickListener)
                binding.navShare.setOnClickListener(menuItemClickListener)
                binding.navClose.setOnClickListener(menuItemClickListener)
                binding.navContact.setOnClickListener(menuItemClickListener)
                binding.navApps.setOnClickListener(menuItemClickListener)
                // Drawer items are only marked checked; the real actions are the click listeners
                // set above.
                binding.navView.setNavigationItemSelectedListener { item ->
                    item.isChecked = true
                    true
                }


                // Both branches open LocationsActivity with the current selection; the ad branch
                // waits for the interstitial callback, and nothing opens while Constants.OPEN is
                // true.
                binding.locationSelector.setOnClickListener {
                    if (!adsCheck) {
                        AdmobManager.showInterstitialAd(this) {
                            if (!Constants.OPEN) {
                                val intent = Intent(
                                    this,
                                    LocationsActivity::class.java
                                ).apply {
                                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    putExtra(SELECTED_LOCATION_KEY, selectedLocation)
                                }
                                startActivityForResult(intent, SELECT_LOCATION_CODE)
                            }
                        }
                    } else if (!Constants.OPEN) {
                        val intent = Intent(
                            this,
                            LocationsActivity::class.java
                        ).apply {
                            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                            putExtra(SELECTED_LOCATION_KEY, selectedLocation)
                        }
                        startActivityForResult(intent, SELECT_LOCATION_CODE)
                    }
                }
                try {
                    // When Play reports an available update, an immediate update flow is started;
                    // failures are only printed.
                    appUpdateManager.appUpdateInfo.addOnSuccessListener { info ->
                        if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                            try {
                                appUpdateManager.startUpdateFlowForResult(
                                    info, AppUpdateType.IMMEDIATE, this, APP_UPDATE_CODE
                                )
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                        .addOnFailureListener { it?.printStackTrace() }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                val fromNotification: Boolean = intent.getBooleanExtra(FROM_NOTIFICATION_KEY, false)
                Timber.d("Show interstitial ad? isSubscribed=" + isSubscribed() + " fromNotification=" + fromNotification)
                if (!isSubscribed()) {
                    Timber.d("Loading interstitial ad")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }


        // From API 23, if the app is not exempt from battery optimization, the system exemption
        // prompt is started from the base context, which needs FLAG_ACTIVITY_NEW_TASK.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val packageName: String = baseContext.packageName
                val pm: PowerManager = baseContext.getSystemService(POWER_SERVICE) as PowerManager
                if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                    val intent = Intent()
                    intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    intent.data = Uri.parse("package:$packageName")
                    baseContext.startActivity(intent)
                }
            }
        } catch (ignored: Exception) {
            ignored.printStackTrace()
        }

        val purchase = findViewById<AppCompatImageButton>(R.id.purchase)

        Glide.with(applicationContext).load(R.raw.purchase).into(binding.purchase)

        // Without the ads flag the button opens the purchase screen; with it, a dialog offers a
        // link to the Play subscriptions page.
        purchase.setOnClickListener {
            if (adsCheck == false) {
                startActivity(Intent(this, AppPurchaseActivity::class.java))
            } else {
                val subscriptionDialog = Runnable {
                    MaterialStyledDialog.Builder(this)
                        .setStyle(Style.HEADER_WITH_TITLE).setTitle(getString(R.string.ads_sub))
                        .setDescription(getString(R.string.ads_de))
                        .setCancelable(true)
                        .withDialogAnimation(true)
                        .setPositiveText(getString(R.string.ads_sub_cancel))
                        .onPositive {
                            startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/account/subscriptions")
                                )
                            )
                        }
                        .setNegativeText(getString(R.string.close)).onNegative { }
                        .show()
                }

                runOnUiThread(subscriptionDialog)
            }

        }


    }

    /**
     * Re-reads "ADS12" instead of trusting adsCheck, so banner visibility follows the stored value
     * at call time; callers on worker threads reach it through runOnUiThread.
     */
    fun continueOnCreate() {
        Timber.d("continueOnCreate")
        adsCheck = sharedPreference.getBoolean("ADS12", false)
        if (adsCheck == false) {
            binding.adViewLayout.visibility = VISIBLE
        } else {
            binding.adViewLayout.visibility = GONE
            binding.adViewLayout1.visibility = GONE
        }
        binding.container.visibility = VISIBLE
        binding.loadingLayout.visibility = GONE
    }

    /**
     * Both branches dispatch on the clicked view id in the same way, one after the interstitial
     * callback and one directly, so a new drawer action has to be added to both.
     */
    private val menuItemClickListener = View.OnClickListener {
        if (!adsCheck) {
            AdmobManager.showInterstitialAd(this@Main) {
                binding.drawerLayout.closeDrawers()
                when (it.id) {
                    R.id.navContact -> {
                        val sendIntent = Intent(Intent.ACTION_SEND)
                        sendIntent.type = "plain/text"
                        sendIntent.putExtra(
                            Intent.EXTRA_EMAIL, arrayOf("help@support.example")
                        )
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject))

                        startActivity(
                            Intent.createChooser(
                                sendIntent, getString(R.string.select_email_app)
                            )
                        )
                    }
                    R.id.navApps -> {
                        val intent = Intent(this@Main, ApplicationActivity::class.java)
                        startActivity(intent)
                    }
                    // Tries the market: URI first, falls back to the web store page, and shows a
                    // toast only when neither can be handled.
                    R.id.navRate -> {
                        try {
                            startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + packageName)
                                )
                            )
                        } catch (anfe: ActivityNotFoundException) {
                            try {
                                startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)
                                    )
                                )
                            } catch (anfe2: ActivityNotFoundException) {
                                Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                    R.id.navShare -> {
                        shareContent()
                    }
                }
            }
        } else {
            binding.drawerLayout.closeDrawers()
            when (it.id) {
                R.id.navContact -> {
                    val sendIntent = Intent(Intent.ACTION_SEND)
                    sendIntent.type = "plain/text"
                    sendIntent.putExtra(
                        Intent.EXTRA_EMAIL, arrayOf("help@support.example")
                    )
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject))

                    startActivity(
                        Intent.createChooser(
                            sendIntent, getString(R.string.select_email_app)
                        )
                    )
                }
                R.id.navApps -> {
                    val intent = Intent(this@Main, ApplicationActivity::class.java)
                    startActivity(intent)
                }
                R.id.navRate -> {
                    try {
                        startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + packageName)
                            )
                        )
                    } catch (anfe: ActivityNotFoundException) {
                        try {
                            startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)
                                )
                            )
                        } catch (anfe2: ActivityNotFoundException) {
                            Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                R.id.navShare -> {
                    shareContent()
                }
            }
        }
    }


    /**
     * Serves two request codes and is also called directly: from launchVPN with null data when VPN
     * permission already exists, and from onCreate for in-app launches.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == START_VPN_PROFILE) {
            // Without a selected profile there is nothing to start, so the permission result is
            // dropped.
            if (mSelectedProfile == null) return
            if (resultCode == Activity.RESULT_OK) {
                ProfileManager.updateLRU(this, mSelectedProfile)
                // The profile is recorded as most recently used before OpenVPN starts, and the
                // subscription state from AdmobManager is passed along.
                VPNLaunchHelper.startOpenVpn(mSelectedProfile!!, baseContext, AdmobManager.isSubscribed())
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // A refused permission is published as a state, which updateState maps to the
                // disconnected UI; on API 24+ an always-on warning is logged as well.
                VpnStatus.updateStateString(
                    "USER_VPN_PERMISSION_CANCELLED", "", R.string.state_user_vpn_permission_cancelled, ConnectionStatus.LEVEL_NOTCONNECTED
                )
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) VpnStatus.logError(
                    R.string.nought_alwayson_warning
                )
            }
            return
        }

        // A location was picked in the locations screen
        if (data != null && resultCode == Activity.RESULT_OK && requestCode == SELECT_LOCATION_CODE) {
            if (!adsCheck) {
                Log.e("showInterstitialAd2", "Interstitial ad loaded successfully")
                AdmobManager.showInterstitialAd(this, null)
            }

            // An active connection is stopped before the location changes and is not restarted;
            // the user has to connect again.
            if (AppApplication.isStarted) {
                FirebaseCrashlytics.getInstance().apply {
                    setCustomKey("event", "Server changed")
                }

                stopVPNConnection()
            }
            // A result without the extra means auto mode.
            selectedLocation = data.getSerializableExtra(SELECTED_LOCATION_KEY) as Location?
            if (selectedLocation == null) {
                selectedLocation = Location.auto()
            }
            setSelectedLocation()
        }
    }

    /**
     * Shows the country alone when the city is blank, otherwise the server_name format with the
     * city's first letter upper-cased, so "paris" appears as "Paris"; resource errors are printed
     * and leave the old label.
     */
    private fun setSelectedLocation() {
        try {
            selectedLocation?.apply {
                binding.currentCountry.text =
                    if (city.isBlank()) getCountryName(this@Main) else getString(
                        R.string.server_name, getCountryName(
                            this@Main
                        ), city.replaceFirstChar { it.titlecase(Locale.US) })

                binding.currentFlag.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        resources, getFlag(this@Main), theme
                    )
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * On an IO coroutine it stores the ad ids from the last-update reply, refreshes servers only
     * when that reply succeeds and its stamp differs from the stored "last_update", and rebinds
     * the location UI on the main thread when it ends.
     */
    private fun updateServers() {
        CoroutineScope(Dispatchers.IO).launch(handler) {
            val lastUpdateResponse = Network.instance.getLastUpdated()
            val lastUpdate = lastUpdateResponse.body()?.data

            // With a missing body this stores the text "null", because toString is called on the
            // null value.
            app_url_speed = lastUpdateResponse.body()?.app_url_speed.toString()

            val appId = lastUpdateResponse.body()?.app_id
            val bannerId = lastUpdateResponse.body()?.banner_id
            val interstitialId = lastUpdateResponse.body()?.interstitial_id
            val openAdsId = lastUpdateResponse.body()?.open_ads_id
            val nativeId = lastUpdateResponse.body()?.native_id
            Log.e("XXXX", "lastUpdateResponse.body : ${lastUpdateResponse.body()}")


            // A null id from a missing body removes that key, since putString with null acts as
            // remove.
            sharedPreference.edit().putString("app_id", appId).apply()
            sharedPreference.edit().putString("banner_id", bannerId).apply()
            sharedPreference.edit().putString("interstitial_id", interstitialId).apply()
            sharedPreference.edit().putString("open_ads_id", openAdsId).apply()
            sharedPreference.edit().putString("native_id", nativeId).apply()
            sharedPreference.edit().putString("app_url_speed", app_url_speed).apply()
            val FIRST_RUN1 = sharedPreference.getBoolean("FIRST_RUN1", false)
            val lastLocalUpdate = AppApplication.prefs.getString("last_update", "")
            // A failed reply also takes the "Up to date" branch; for example, stored stamp "A"
            // with reply stamp "B" refreshes, while stamp "A" in both leaves the database alone.
            if (lastUpdateResponse.isSuccessful && lastUpdate != lastLocalUpdate) {
                Timber.d("updateServers: Updating")
                getServers()
            } else {
                Timber.d("updateServers: Up to date")
                // On a first run with nothing to download, the flag is set here and the content
                // revealed, because getServers is not called to do it.
                if (!FIRST_RUN1) {
                    sharedPreference.edit().putBoolean("FIRST_RUN1", true).apply()
                    runOnUiThread {
                        continueOnCreate()
                    }
                }
            }
        }.invokeOnCompletion {
            runOnUiThread { onProfilesLoadSuccess() }
        }
    }

    /**
     * Suspends on the caller's IO coroutine; an error field in the body shows a blocking update
     * dialog but does not stop the method, and only an unsuccessful reply or missing body throws.
     */
    private suspend fun getServers() {
        val response = Network.instance.getServers(hashKey)
        val body = response.body()
        Log.e("Response code", response.code().toString())
        if (body?.error != null) {
            Log.e("Response ", body.error.toString())
            runOnUiThread {
                val outdatedVersionDialog = Runnable {
                    MaterialStyledDialog.Builder(this)
                        .setStyle(Style.HEADER_WITH_TITLE)
                        .setTitle(this.getString(R.string.warning))
                        .setDescription(this.getString(R.string.this_version))
                        .setCancelable(false)
                        .withDialogAnimation(true)
                        .setPositiveText(this.getString(R.string.app_on_store))
                        .setHeaderColor(R.color.gnt_red)
                        .onPositive {
                            startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + packageName)
                                )
                            )
                        }.show()
                }
                runOnUiThread(outdatedVersionDialog)
            }
        }

        if (!response.isSuccessful || body == null) {
            // The exception reaches the launching coroutine, where handler prints it and
            // invokeOnCompletion reacts.
            throw Exception("Response error ${response.code()}")
        }


        // The new stamp is saved before the database change, and the existing server list is
        // deleted and replaced with the reply's list.
        AppApplication.prefs.edit().putString("last_update", body.lastUpdate).apply()

        val db = LocationsDatabase.getInstance(this).locationsDao()
        db.deleteServers()
        db.insertServers(body.servers)
        Log.e("AZAZAZ", "DONE")
        // Marks the first load done so later launches skip the reveal timer, then shows the
        // content on the UI thread.
        sharedPreference.edit().putBoolean("FIRST_RUN1", true).apply()
        runOnUiThread {
            continueOnCreate()
        }
    }


    /**
     * With isRetry false and the ripple running or a connection live, the click stops the VPN and
     * asks for a review; otherwise it starts a connection on an IO coroutine.
     */
    private fun connectBtnClicked(isRetry: Boolean) {
        Timber.d("connectBtnClicked: $isRetry")
        if ((!isRetry) && (binding.connectRipple.isRippleAnimationRunning || AppApplication.isStarted)) {
            Timber.d("connectBtnClicked: stopping vpn")
            FirebaseCrashlytics.getInstance().apply {
                setCustomKey("event", "User stopped server")
            }
            stopVPNConnection()

            // Get the Review Manager
            val manager = ReviewManagerFactory.create(this)

            // Start the Review Flow
            val request = manager.requestReviewFlow()
            // The review flow is launched only when its request task succeeds; a failed request is
            // ignored.
            request.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val reviewInfo: ReviewInfo = task.result
                    manager.launchReviewFlow(this, reviewInfo)
                }
            }
        } else {
            CoroutineScope(Dispatchers.IO).launch(handler) {
                // Without internet the VPN is stopped and a toast shown before any server lookup.
                if (Utils.isNotConnectedToInternet(this@Main)) {
                    stopVPNConnection()
                    withContext(Dispatchers.Main) {
                        Toast.makeText(this@Main, R.string.no_internet, Toast.LENGTH_SHORT).show()
                    }
                    return@launch
                }

                withContext(Dispatchers.Main) { binding.connectRipple.startRippleAnimation() }
                // Auto mode picks a random server from the local database; otherwise the selected
                // location is used as is.
                locationToConnect = if (!selectedLocation!!.isAuto()) selectedLocation
                else LocationsDatabase.getInstance(this@Main).locationsDao().getRandomServer()
                // With an empty database the first attempt downloads servers and retries once; for
                // example, auto mode with no rows calls getServers and then
                // connectBtnClicked(true), and if the second lookup is also empty it throws "No
                // servers".
                if (locationToConnect == null) {
                    if (isRetry) throw Exception("No servers")
                    getServers()
                    // The retry starts a new coroutine, so this one returns instead of continuing.
                    connectBtnClicked(true)
                    return@launch
                }

                CleanManager.cleanCache(this@Main)
                locationToConnect?.also {
                    // Only NO_ERROR from building the profile proceeds to startVPN on the main
                    // thread; any other result stops the ripple and shows an error.
                    when (Profile.getProfile(this@Main, it)) {
                        Profile.ConnectionErrors.NO_ERROR -> {
                            Timber.d("connectBtnClicked: starting vpn")
                            withContext(Dispatchers.Main) { startVPN(it.profileName) }
                        }
                        else -> withContext(Dispatchers.Main) {
                            binding.connectRipple.stopRippleAnimation()
                            Toast.makeText(this@Main, R.string.error, Toast.LENGTH_SHORT).show()
                        }
                    }
                }

            }.invokeOnCompletion {
                // Any exception, including "No servers" or a getServers failure, stops the VPN and
                // shows an error toast on the UI thread.
                if (it != null) {
                    FirebaseCrashlytics.getInstance().apply {
                        setCustomKey("event", "Problem fetching server")
                    }
                    stopVPNConnection()

                    runOnUiThread {
                        Toast.makeText(
                            this@Main, R.string.error, Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }

        }
    }

    private fun shareContent() {


        val sendIntent = Intent(Intent.ACTION_SEND)
        sendIntent.type = "text/plain"
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.app_name))
        sendIntent.putExtra(Intent.EXTRA_TEXT,
            getString(R.string.share_message, packageName))

        startActivity(Intent.createChooser(sendIntent, getString(R.string.share_using)))
    }

    /**
     * Every options item just opens the drawer.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        binding.drawerLayout.openDrawer(GravityCompat.START)
        return true
    }

    /**
     * Binds the OpenVPN service on every resume and unbinds it in onPause, so service is only
     * usable while this screen is in the foreground.
     */
    override fun onResume() {
        super.onResume()
        AdmobManager.language = AppApplication.prefs.getString("azaz", "azaz").toString()
        if (Utils.isNotConnectedToInternet(this)) {
            Toast.makeText(this, R.string.no_internet, Toast.LENGTH_SHORT).show()
        }
        // Resumes an immediate update that was already in progress when the user came back.
        appUpdateManager.appUpdateInfo.addOnSuccessListener {
            if (it.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                try {
                    appUpdateManager.startUpdateFlowForResult(
                        it, AppUpdateType.IMMEDIATE, this, APP_UPDATE_CODE
                    )
                } catch (ignored: Exception) {
                }
            }
        }
        // These listeners are removed in onStop.
        VpnStatus.addStateListener(this)
        VpnStatus.addByteCountListener(this)
        val icsopenvpnService = Intent(this, OpenVPNService::class.java)
        icsopenvpnService.action = "de.blinkt.openvpn.START_SERVICE"
        bindService(icsopenvpnService, mConnection, Context.BIND_AUTO_CREATE)
        isServiceBound = true
    }

    /**
     * Arms the app-open ad only when the pause did not come from this activity's own
     * startActivity, then resets the marker for the next pause.
     */
    override fun onPause() {
        super.onPause()
        AdmobManager.language = AppApplication.prefs.getString("azaz", "azaz").toString()
        if (!innerStartActivity) {
            AdmobManager.setShowAppOpenAd(true)
        }

        innerStartActivity = false

        if (isServiceBound) {
            unbindService(mConnection)
            isServiceBound = false
        }
    }

    override fun onStop() {
        VpnStatus.removeStateListener(this)
        VpnStatus.removeByteCountListener(this)
        super.onStop()
    }

    /**
     * Resolves the profile by name, then by UUID, so the instance handed to launchVPN is the one
     * ProfileManager holds; any exception just marks the VPN as not started.
     */
    private fun startVPN(profileName: String) {
        AdmobManager.setShowAppOpenAd(!adsCheck)
        try {
            val uuid = ProfileManager.getInstance(this).getProfileByName(profileName).uuid.toString()
            // The VPN log is cleared before each connect unless CLEAR_LOG is set false.
            if (AppApplication.prefs.getBoolean(CLEAR_LOG, true)) {
                VpnStatus.clearLog()
            }
            mSelectedProfile = ProfileManager.get(this, uuid)
            if (mSelectedProfile == null) {
                VpnStatus.logError(R.string.shortcut_profile_notfound)
                stopVPNConnection()
            } else {
                launchVPN()
            }
        } catch (e: Exception) {
            AppApplication.isStarted = false
        }
    }

    /**
     * A profile check other than no_error_found shows a dialog that closes the activity; a null
     * result from VpnService.prepare means permission already exists, so the result handler is
     * called directly.
     */
    private fun launchVPN() {
        val checkProfile = mSelectedProfile?.checkProfile(this)
        if (checkProfile == null || checkProfile != R.string.no_error_found) {
            showConfigErrorDialog(checkProfile)
            return
        }
        try {
            val intent = VpnService.prepare(this)
            val cmfixed = AppApplication.prefs.getBoolean("useCM9Fix", false)
            val loadTunModule = AppApplication.prefs.getBoolean("loadTunModule", false)
            // Both root commands run only when enabled in the preferences.
            if (loadTunModule) executeSUcmd("insmod /system/lib/modules/tun.ko")
            if (cmfixed && !mCMFixed) executeSUcmd("chown system /dev/tun")
            if (intent != null) {
                VpnStatus.updateStateString(
                    "USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission, ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT
                )
                startActivityForResult(intent, START_VPN_PROFILE)
            } else onActivityResult(START_VPN_PROFILE, Activity.RESULT_OK, null)
        } catch (e: Exception) {
            VpnStatus.logError(R.string.no_vpn_support_image)
        }
    }

    /**
     * vpnok is a string resource id, with R.string.error when null; every way of closing the
     * dialog finishes the activity.
     */
    private fun showConfigErrorDialog(vpnok: Int?) {
        val d = AlertDialog.Builder(this)
        d.setTitle(R.string.config_error_found)
        d.setMessage(vpnok ?: R.string.error)
        d.setPositiveButton(android.R.string.ok) { _, _ -> finish() }
        d.setOnCancelListener { finish() }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            setOnDismissListener(d)
        }
        d.show()
    }

    private fun setOnDismissListener(d: AlertDialog.Builder) {
        d.setOnDismissListener { finish() }
    }

    /**
     * Blocks the calling thread until the su process exits; failures are only written to the VPN
     * log.
     */
    private fun executeSUcmd(command: String) {
        try {
            val p = ProcessBuilder("su", "-c", command).start()
            if (p.waitFor() == 0) mCMFixed = true
        } catch (e: InterruptedException) {
            VpnStatus.logException("SU command", e)
        } catch (e: IOException) {
            VpnStatus.logException("SU command", e)
        }
    }

    /**
     * Clearing locationToConnect first keeps a later "connected" toast from naming the old server;
     * with no bound service only the stored profile is marked disconnected.
     */
    private fun stopVPNConnection() {
        locationToConnect = null
        ProfileManager.setConntectedVpnProfileDisconnected(this)
        service?.stopVPN()
    }

    override fun setConnectedVPN(uuid: String) {
    }


    /**
     * Called from the VPN core's thread, so views are updated through runOnUiThread; the interval
     * deltas are halved before formatting, so diffIn 4096 shows as the text for 2048 bytes.
     */
    override fun updateByteCount(`in`: Long, out: Long, diffIn: Long, diffOut: Long) {
        runOnUiThread {
            binding.textDownload.text =
                String.format("↓: %s", Utils.humanReadableByteCount(diffIn / 2, true, resources))
            binding.textUpload.text =
                String.format("↑: %s", Utils.humanReadableByteCount(diffOut / 2, true, resources))
        }
    }

    override fun updateState(
        state: String, logmessage: String, localizedResId: Int, level: ConnectionStatus, intent: Intent?
    ) {
        Timber.d("VPN_STATE $state")
        // Only three outcomes exist; any other state, such as "USER_VPN_PERMISSION" set in
        // launchVPN, maps to "connecting", which updateUI leaves alone, so the ripple keeps
        // running.
        when (state) {
            "CONNECTED" -> updateUI("connected")
            "DISCONNECTED" -> updateUI("disconnected")
            "USER_VPN_PERMISSION_CANCELLED" -> updateUI("disconnected")
            "NOPROCESS" -> {
                updateUI("disconnected")
            }
            else -> updateUI("connecting")
        }
    }

    /**
     * Does nothing once the activity is finishing; AppApplication.isStarted set here is what
     * connectBtnClicked and onActivityResult read to tell whether a connection is live.
     */
    private fun updateUI(state: String) {
        Timber.d("updateUI: $state")
        if (isFinishing) return
        runOnUiThread {
            when (state) {
                "connected" -> {
                    AppApplication.isStarted = true
                    binding.connect.visibility = INVISIBLE
                    binding.disconnect.visibility = VISIBLE
                    binding.speedMeterLayout.visibility = VISIBLE
                    binding.txtStat.setText(R.string.connected)
                    binding.connectRipple.stopRippleAnimation()
                    locationToConnect?.also {
                        Toast.makeText(
                            this,
                            if (it.city.isBlank()) getString(R.string.connected_to_1, it.getCountryName(this))
                            else getString(R.string.connected_to_2, it.getCountryName(this), it.city),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
                "disconnected" -> {
                    AppApplication.isStarted = false
                    binding.connect.visibility = VISIBLE
                    binding.disconnect.visibility = INVISIBLE
                    binding.speedMeterLayout.visibility = INVISIBLE
                    binding.txtStat.setText(R.string.connect)
                    binding.connectRipple.stopRippleAnimation()
                }
            }
        }
    }

    protected open fun isSubscribed(): Boolean = isSubscribed


    private fun onProfilesLoadSuccess() {
        // Keeps an existing selection, so the second call after updateServers does not reset a
        // location picked meanwhile.
        selectedLocation = selectedLocation ?: Location.auto()
        setSelectedLocation()
        

        // Connect and disconnect share this listener; connectBtnClicked decides from the current
        // state whether to start or stop.
        val connectListener = View.OnClickListener {
            if (!adsCheck) {
                Log.e("showInterstitialAd3", "Interstitial ad loaded successfully")
                AdmobManager.showInterstitialAd(this@Main) {
                    connectBtnClicked(false)
                }
            } else {
                connectBtnClicked(false)
            }
        }

        binding.txtStat.setText(if (AppApplication.isStarted) R.string.disconnect else R.string.connect)
        binding.connect.setOnClickListener(connectListener)
        binding.disconnect.setOnClickListener(connectListener)
    }

    /**
     * Every navigation started through this method marks the next pause as internal.
     */
    override fun startActivity(intent: Intent) {
        innerStartActivity = true
        super.startActivity(intent)
    }

    fun loadNativeAds() {
        // For "ru" the native template is hidden and the banner container shown, with no ad
        // request.
        if (AdmobManager.language == "ru") {
            binding.myTemplate.visibility = View.GONE
            binding.adViewLayout1.visibility = View.VISIBLE
        } else {
            // Declared before building so the failure callback can reuse the same loader.
            var adLoader: AdLoader? = null
            // The unit id comes from preferences written by updateServers, so it is empty until a
            // reply has been stored.
            adLoader = AdLoader.Builder(this, sharedPreference.getString("native_id", "")!!).forNativeAd { ad ->
                val styles = NativeTemplateStyle.Builder().build()
                binding.myTemplate.visibility = View.VISIBLE
                binding.adViewLayout1.visibility = View.GONE
                binding.myTemplate.setNativeAd(ad)

                binding.myTemplate.setStyles(styles)
            }.withAdListener(object : AdListener() {
                // Each failure hides the template and sends a new request with the same loader, so
                // loading repeats until one succeeds.
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    binding.myTemplate.visibility = View.GONE

                    adLoader?.loadAd(AdRequest.Builder().build())
                }
            }).withNativeAdOptions(NativeAdOptions.Builder().build()).build()

            adLoader?.loadAd(AdRequest.Builder().build())
        }
    }

    override fun onDestroy() {
        val date = Calendar.getInstance()
        // On a Sunday the first destroy deletes the app cache and clears the flag, later Sunday
        // destroys skip it, and any destroy on another day sets the flag again; for example,
        // destroys on Sunday, Sunday and Monday clear the cache only once.
        if (date[Calendar.DAY_OF_WEEK] == Calendar.SUNDAY) {
            val deleteCache = sharedPreference.getBoolean("REMOVE_CACHE_1", true)
            if (deleteCache) {
                application.cacheDir.deleteRecursively()
                sharedPreference.edit().putBoolean("REMOVE_CACHE_1", false).apply()
            }
        } else {
            sharedPreference.edit().putBoolean("REMOVE_CACHE_1", true).apply()
        }
        super.onDestroy()
    }

}
