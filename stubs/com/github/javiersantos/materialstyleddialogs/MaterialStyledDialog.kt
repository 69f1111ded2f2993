// Stand-in for MaterialStyledDialogs' builder: an AlertDialog whose title sits in a coloured header.
package com.github.javiersantos.materialstyleddialogs

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.widget.TextView
import com.github.javiersantos.materialstyleddialogs.enums.Style

class MaterialStyledDialog private constructor() {
    class Builder(private val context: Context) {
        private var style = Style.HEADER_WITH_TITLE
        private var title = ""
        private var description = ""
        private var cancelable = true
        private var animation = false
        private var headerColor = 0
        private var positive: String? = null
        private var negative: String? = null
        private var onPositive = {}
        private var onNegative = {}

        /**
         * The style is stored but never read, so the header always shows the title, unlike
         * MaterialStyledDialogs, where it picks the header layout.
         */
        fun setStyle(style: Style) = apply { this.style = style }
        fun setTitle(title: String) = apply { this.title = title }
        fun setDescription(description: String) = apply { this.description = description }
        fun setCancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }
        fun withDialogAnimation(animation: Boolean) = apply { this.animation = animation }
        fun setHeaderColor(colorRes: Int) = apply { headerColor = colorRes }
        fun setPositiveText(text: String) = apply { positive = text }
        fun setNegativeText(text: String) = apply { negative = text }
        fun onPositive(callback: () -> Unit) = apply { onPositive = callback }
        fun onNegative(callback: () -> Unit) = apply { onNegative = callback }

        /**
         * Returns an AlertDialog, not a MaterialStyledDialog as the library's show does.
         */
        fun show(): AlertDialog {
            val header = TextView(context).apply {
                text = title
                textSize = 20f
                setPadding(48, 48, 48, 48)
                setTextColor(Color.WHITE)
                setBackgroundColor(if (headerColor != 0) context.getColor(headerColor) else Color.DKGRAY)
            }
            val builder = AlertDialog.Builder(context).setCustomTitle(header).setMessage(description).setCancelable(cancelable)
            positive?.let { builder.setPositiveButton(it) { _, _ -> onPositive() } }
            negative?.let { builder.setNegativeButton(it) { _, _ -> onNegative() } }
            return builder.show().apply { if (animation) window?.setWindowAnimations(android.R.style.Animation_Dialog) }
        }
    }
}
