/*
 * Checks the first-run intro. The close control shows only on the third page, and the privacy
 * label's links open screens outside the app. Start leads to the main screen and clears the
 * first-run flag, so a later launch skips the intro.
 */
package com.lorvidor

import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.lorvidor.activities.MainActivity
import com.lorvidor.activities.StartAppActivity
import com.lorvidor.base.AppApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IntroTest {
    @Test
    fun firstRunShowsTheIntroOnceThenTheMainScreen() {
        val host = Host()
        host.launch(StartAppActivity::class.java)
        val close = host.views("close")[0]
        assertEquals(View.GONE, close.visibility)
        (host.views("viewpager")[0] as ViewPager).currentItem = 2
        assertEquals(View.VISIBLE, close.visibility)

        val label = host.views("privacyLabel")[0] as TextView
        val spans = (label.text as Spanned).getSpans(0, label.text.length, ClickableSpan::class.java)
        // Clicks every clickable span; the test expects each one to send a view intent outside the
        // app.
        spans.forEach { it.onClick(label) }
        host.settle()
        assertEquals(
            setOf("https://www.example.com/privacy", "https://www.example.com/terms"),
            host.outside.filter { it.action == Intent.ACTION_VIEW }.map { it.dataString }.toSet()
        )

        host.tap("start")
        assertTrue(host.top is MainActivity)
        assertFalse(AppApplication.prefs.getBoolean(StartAppActivity.FIRST_RUN, true))

        // A new Host shares the app and its prefs, so the cleared flag sends this launch straight
        // to the main screen.
        val again = Host()
        again.launch(StartAppActivity::class.java)
        assertTrue(again.top is MainActivity)
    }
}
