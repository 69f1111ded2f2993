/*
 * Inflates activity_main, whose root must be a DrawerLayout, and finds each view of the main
 * screen once so callers use them as fields. These include the navigation drawer and its entries,
 * the loading overlay, three ad containers and a native ad template, and the purchase icon. They
 * also include the location selector with its flag and country, the connect and disconnect
 * controls with their ripple, the status text and the download and upload speed texts.
 */
package com.lorvidor.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.material.navigation.NavigationView
import com.lorvidor.R
import com.skyfishjy.library.RippleBackground

/** View binding for activity_main.xml. */
class ActivityMainBinding private constructor(val root: DrawerLayout) {
    /**
     * drawerLayout is the same object as root, kept under a second name.
     */
    val drawerLayout = root
    val navView: NavigationView = root.findViewById(R.id.navView)
    val navHome: View = root.findViewById(R.id.navHome)
    val navRate: View = root.findViewById(R.id.navRate)
    val navShare: View = root.findViewById(R.id.navShare)
    val navClose: View = root.findViewById(R.id.navClose)
    val navContact: View = root.findViewById(R.id.navContact)
    val navApps: View = root.findViewById(R.id.navApps)
    val openMenu: View = root.findViewById(R.id.openMenu)
    val loadingLayout: View = root.findViewById(R.id.loadingLayout)
    val loadingContent: ProgressBar = root.findViewById(R.id.loadingContent)
    val container: View = root.findViewById(R.id.container)
    val adViewLayout: ViewGroup = root.findViewById(R.id.adViewLayout)
    /**
     * These containers are typed as ViewGroup so views can be added into them, as
     * AdmobManager.initAds does with the two containers it is given.
     */
    val adViewLayout1: ViewGroup = root.findViewById(R.id.adViewLayout1)
    val adViewLayout3: ViewGroup = root.findViewById(R.id.adViewLayout3)
    val myTemplate: TemplateView = root.findViewById(R.id.myTemplate)
    val purchase: ImageView = root.findViewById(R.id.purchase)
    val locationSelector: View = root.findViewById(R.id.locationSelector)
    val currentFlag: ImageView = root.findViewById(R.id.currentFlag)
    val currentCountry: TextView = root.findViewById(R.id.currentCountry)
    val connectRipple: RippleBackground = root.findViewById(R.id.connectRipple)
    val connect: View = root.findViewById(R.id.connect)
    val disconnect: View = root.findViewById(R.id.disconnect)
    val txtStat: TextView = root.findViewById(R.id.txtStat)
    val speedMeterLayout: View = root.findViewById(R.id.speedMeterLayout)
    val textDownload: TextView = root.findViewById(R.id.textDownload)
    val textUpload: TextView = root.findViewById(R.id.textUpload)

    companion object {
        // The cast throws ClassCastException if the layout's root is anything other than a
        // DrawerLayout.
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false) as DrawerLayout)
    }
}
