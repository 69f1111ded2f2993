// Stand-in for the native-ad template view: an empty frame that keeps the ad and style it is given.
package com.google.android.ads.nativetemplates

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.android.gms.ads.nativead.NativeAd

class TemplateView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private var nativeAd: NativeAd? = null
    private var styles: NativeTemplateStyle? = null

    /**
     * Only stores the ad; the real template view fills its child views from it.
     */
    fun setNativeAd(ad: NativeAd) {
        nativeAd = ad
    }

    fun setStyles(styles: NativeTemplateStyle) {
        this.styles = styles
    }
}

class NativeTemplateStyle private constructor() {
    class Builder {
        fun build() = NativeTemplateStyle()
    }
}
