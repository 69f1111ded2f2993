/*
 * Lists installed apps that request the INTERNET permission and shows a count taken from the
 * adapter. A background coroutine reads the stored exclusion set from AppApplication.prefs, scans
 * the installed packages and builds a list of AppModel entries sorted by name. It then switches to
 * the main thread to attach AppsUsingAdapter, reveal the list and write the first count. Later
 * counts arrive through onCountChange, because the adapter is given this activity as its listener.
 * onDestroy cancels the scan job.
 */
package com.lorvidor.activities

import android.Manifest
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import com.lorvidor.R
import com.lorvidor.adapters.AppsUsingAdapter
import com.lorvidor.base.AppApplication
import com.lorvidor.databinding.ActivityAppsBinding
import com.lorvidor.models.AppModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ApplicationActivity : AppCompatActivity(), AppsUsingAdapter.CountChangeListener {

    private val binding: ActivityAppsBinding by lazy {
        ActivityAppsBinding.inflate(layoutInflater)
    }

    /**
     * Stays null until the background load assigns it on the main thread. The reset button becomes
     * visible only in that same step.
     */
    private var adapter: AppsUsingAdapter? = null
    /**
     * Kept so that onDestroy can cancel the package scan.
     */
    private var job: Job? = null

    companion object {
        /**
         * Preference key for a string set of package names. Apps whose names are in the set get
         * isUsing false; all other apps count as using.
         */
        const val APPS_NOT_USING_KEY = "apps_using"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        binding.list.setHasFixedSize(true)
        binding.list.addItemDecoration(
            DividerItemDecoration(this@ApplicationActivity, DividerItemDecoration.VERTICAL)
        )
        binding.back.setOnClickListener { onBackPressed() }

        // Calls activateAll on the adapter, which was built with this activity as its
        // CountChangeListener.
        binding.reset.setOnClickListener {
            adapter!!.activateAll()
        }

        // Querying every package with its permissions, and loading labels and icons, can be slow,
        // so this work runs on the Default dispatcher.
        job = CoroutineScope(Dispatchers.Default).launch {
            val appsList: MutableList<AppModel> = ArrayList()

            // A missing set is treated as empty, so with nothing stored every listed app starts as
            // using.
            val notUsingApps = AppApplication.prefs.getStringSet(APPS_NOT_USING_KEY, null)
                ?: emptySet()
            val packages = packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS)

            for (appInfo in packages) {

                // Skips one hard-coded package and any package that declares no permissions. This
                // also guarantees that the !! on requestedPermissions below is non-null.
                if (appInfo.packageName == "com.speed.vpn.co"
                    || appInfo.requestedPermissions == null
                )
                    continue

                var hasInternetPermission = false

                // Searches the permissions in order and stops at the first INTERNET entry.
                for (permissionName in appInfo.requestedPermissions!!) {
                    if (TextUtils.equals(permissionName, Manifest.permission.INTERNET)) {
                        hasInternetPermission = true
                        break
                    }
                }

                if (hasInternetPermission) {
                    val name =
                        packageManager.getApplicationLabel(appInfo.applicationInfo).toString()
                    val icon = packageManager.getApplicationIcon(appInfo.applicationInfo)

                    // Example: if the stored set is {"a.b"}, package "a.b" gets isUsing false and
                    // every other listed package gets true.
                    val isUsing = !notUsingApps.contains(
                        appInfo.packageName
                    )

                    appsList.add(
                        AppModel(
                            name,
                            appInfo.packageName,
                            icon,
                            isUsing
                        )
                    )
                }
            }

            // String.compareTo is case-sensitive, so a label "Zeta" sorts before "alpha".
            appsList.sortWith { app1, app2 -> app1.name.compareTo(app2.name) }

            // The adapter and views are only touched on the main thread. withContext also checks
            // for cancellation here, so a scan that finishes after onDestroy does not update the
            // views.
            withContext(Dispatchers.Main) {
                adapter = AppsUsingAdapter(appsList, this@ApplicationActivity)
                binding.list.adapter = adapter

                binding.progress.visibility = View.GONE
                binding.list.visibility = View.VISIBLE
                binding.reset.visibility = View.VISIBLE

                val appUsingCount = adapter!!.getAppsUsingCount()
                binding.count.text = getString(
                    R.string.apps_using_vpn_count, appUsingCount
                )
            }
        }
    }

    /**
     * Receives a new total from the adapter and redraws the same count string with it.
     */
    override fun onCountChange(newCount: Int) {
        binding.count.text = getString(R.string.apps_using_vpn_count, newCount)
    }

    override fun onDestroy() {
        job?.cancel()
        super.onDestroy()
    }

}
