/*
 * Inflates activity_intro with no parent and finds its pager, dots indicator, close and start
 * buttons and privacy label once, keeping them as fields.
 */
package com.lorvidor.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.lorvidor.R
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator

/** View binding for activity_intro.xml. */
class ActivityIntroBinding private constructor(val root: View) {
    /**
     * All five ids must exist in activity_intro, since each one is looked up when the binding is
     * built.
     */
    val viewpager: ViewPager = root.findViewById(R.id.viewpager)
    val dotsIndicator: DotsIndicator = root.findViewById(R.id.dotsIndicator)
    val close: Button = root.findViewById(R.id.close)
    val start: Button = root.findViewById(R.id.start)
    val privacyLabel: TextView = root.findViewById(R.id.privacyLabel)

    companion object {
        fun inflate(inflater: LayoutInflater) = ActivityIntroBinding(inflater.inflate(R.layout.activity_intro, null, false))
    }
}
