package com.lorvidor.utils

import android.content.Context
import android.content.res.Resources
import android.net.ConnectivityManager
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Pair
import android.widget.TextView
import com.lorvidor.R
import java.util.Locale

/**
 * Small UI helpers for clickable spans in a TextView, a connectivity check and byte-count
 * formatting with unit names from string arrays.
 */
object Utils {

    /** Sets the text and makes each named part of it clickable. */
    fun setPartsOfTextViewClickable(textView: TextView, text: String, vararg parts: Pair<String, ClickableSpan>) {
        val spannable = SpannableString(text)
        for (part in parts) {
            // Only the first occurrence of each part is linked, and a part absent from the text is
            // skipped.
            val start = text.indexOf(part.first)
            if (start >= 0) spannable.setSpan(part.second, start, start + part.first.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        textView.text = spannable
        // Without LinkMovementMethod the spans are drawn but taps on them are ignored.
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    fun isNotConnectedToInternet(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network counts as not connected.
        return manager.activeNetworkInfo?.isConnected != true
    }

    /** Bytes in binary units, or a rate per second when [speed] is set. */
    fun humanReadableByteCount(bytes: Long, speed: Boolean, resources: Resources): String {
        val units = resources.getStringArray(if (speed) R.array.speed_units else R.array.volume_units)
        var value = bytes.toDouble()
        var unit = 0
        // Example: 1536 bytes divides once to 1.5 at unit index 1, giving 1.5 with the array's
        // second unit. The loop never goes past the last unit.
        while (value >= 1024 && unit < units.size - 1) {
            value /= 1024
            unit++
        }
        return String.format(Locale.getDefault(), "%.1f %s", value, units[unit])
    }
}
