/*
 * Inflates activity_apps with no parent and finds its views once, keeping them as fields on the
 * instance.
 */
package com.lorvidor.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorvidor.R

/** View binding for activity_apps.xml. */
class ActivityAppsBinding private constructor(val root: View) {
    val list: RecyclerView = root.findViewById(R.id.list)
    val back: View = root.findViewById(R.id.back)
    val reset: View = root.findViewById(R.id.reset)
    val progress: View = root.findViewById(R.id.progress)
    val count: TextView = root.findViewById(R.id.count)

    companion object {
        // With a null parent, the root's layout params are not generated until root is attached to
        // a parent.
        fun inflate(inflater: LayoutInflater) = ActivityAppsBinding(inflater.inflate(R.layout.activity_apps, null, false))
    }
}
