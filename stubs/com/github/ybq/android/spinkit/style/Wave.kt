// Stand-in for SpinKit's Wave: a drawable of five bars that rise and fall in a wave while it runs.
package com.github.ybq.android.spinkit.style

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.os.SystemClock
import kotlin.math.abs
import kotlin.math.sin

class Wave : Drawable(), Animatable {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private var running = false

    override fun draw(canvas: Canvas) {
        val width = bounds.width() / 5f
        val time = SystemClock.uptimeMillis() / 300.0
        for (i in 0 until 5) {
            val half = bounds.height() * (0.2f + 0.3f * abs(sin(time - i * 0.4)).toFloat())
            val left = bounds.left + i * width
            canvas.drawRect(left + width * 0.15f, bounds.exactCenterY() - half, left + width * 0.85f, bounds.exactCenterY() + half, paint)
        }
        if (running) invalidateSelf()
    }

    override fun start() {
        running = true
        invalidateSelf()
    }

    override fun stop() {
        running = false
    }

    override fun isRunning() = running

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Drawable")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
