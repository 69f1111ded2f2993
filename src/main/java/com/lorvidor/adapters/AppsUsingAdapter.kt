/*
 * Binds each installed app to a row showing its icon, name and package, with a switch for whether
 * it goes through the VPN. Every switch change, and activateAll, rewrites the whole set of
 * switched-off package names under APPS_NOT_USING_KEY. It then reports the new count of
 * switched-on apps to the listener. The AppModel objects are changed in place, so the list given
 * to the constructor is the adapter's state.
 */
package com.lorvidor.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorvidor.R
import com.lorvidor.activities.ApplicationActivity
import com.lorvidor.base.AppApplication
import com.lorvidor.models.AppModel

/** The installed apps, each switched on or off for the VPN; the apps switched off are stored. */
class AppsUsingAdapter(private val apps: List<AppModel>, private val listener: CountChangeListener) :
    RecyclerView.Adapter<AppsUsingAdapter.Holder>() {

    interface CountChangeListener {
        fun onCountChange(newCount: Int)
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.icon)
        val name: TextView = view.findViewById(R.id.name)
        val detail: TextView = view.findViewById(R.id.detail)
        val toggle: CompoundButton = view.findViewById(R.id.toggle)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_row, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val app = apps[position]
        holder.icon.setImageDrawable(app.icon)
        holder.name.text = app.name
        holder.detail.text = app.packageName
        // The old listener is removed before isChecked is set, or a recycled row would fire the
        // previous app's listener and save a wrong value.
        holder.toggle.setOnCheckedChangeListener(null)
        holder.toggle.isChecked = app.isUsing
        holder.toggle.setOnCheckedChangeListener { _, checked ->
            app.isUsing = checked
            save()
        }
        // Tapping anywhere in the row flips the switch, which runs the listener set above.
        holder.itemView.setOnClickListener { holder.toggle.toggle() }
    }

    override fun getItemCount() = apps.size

    fun getAppsUsingCount() = apps.count { it.isUsing }

    fun activateAll() {
        apps.forEach { it.isUsing = true }
        notifyDataSetChanged()
        save()
    }

    private fun save() {
        // Example: with apps a, b and c and only b off, the stored set is {b} and the listener
        // gets 2.
        val notUsing = apps.filter { !it.isUsing }.map { it.packageName }.toSet()
        AppApplication.prefs.edit().putStringSet(ApplicationActivity.APPS_NOT_USING_KEY, notUsing).apply()
        listener.onCountChange(getAppsUsingCount())
    }
}
