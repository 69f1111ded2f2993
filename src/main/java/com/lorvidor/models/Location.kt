/*
 * A Location() with all defaults is the Auto entry. The helpers turn the country code into an
 * English country name and a flag drawable id, with fixed Auto fallbacks.
 */
package com.lorvidor.models

import android.content.Context
import com.lorvidor.R
import java.io.Serializable
import java.util.Locale

/** A VPN server as the API sends it: country code, city and its OpenVPN config. An empty country is Auto. */
data class Location(val country: String = "", val city: String = "", val config: String = "") : Serializable {

    val profileName get() = "$country $city"

    fun isAuto() = country.isEmpty()

    fun getCountryName(context: Context): String =
        if (isAuto()) context.getString(R.string.auto) else Locale("", country).getDisplayCountry(Locale.US)

    /**
     * Example: country "DE" looks up drawable flag_de, and a code with no such drawable gives 0,
     * which is replaced by flag_auto.
     */
    fun getFlag(context: Context): Int =
        context.resources.getIdentifier("flag_" + country.lowercase(Locale.US), "drawable", context.packageName)
            .takeIf { it != 0 } ?: R.drawable.flag_auto

    companion object {
        fun auto() = Location()
    }
}
