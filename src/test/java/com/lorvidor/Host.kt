/*
 * Stands in for the system and the user while the app runs under Robolectric. launch pushes an
 * activity onto a stack. settle then pumps the main looper: it feeds service starts to one
 * OpenVPNService, launches the app's own activities, collects other intents in outside and tears
 * down a finishing top activity. When an activity started for a result finishes, its result goes
 * back to the activity that asked, and the VPN consent request is granted at once. The view
 * helpers read the top activity's window or its latest dialog.
 */
package com.lorvidor

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.Signature
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lorvidor.core.OpenVPNService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService
import java.time.Duration

/**
 * Plays Android's part for the app under Robolectric: a signed package, the activities and the
 * service the app starts (and binds), and a user who accepts the VPN consent.
 */
class Host {
    val app: Application = RuntimeEnvironment.getApplication()
    private val stack = mutableListOf<ActivityController<out Activity>>()
    val outside = mutableListOf<Intent>()
    /**
     * One instance per Host receives every service start and supplies the binder that bindService
     * returns.
     */
    private val service = Robolectric.buildService(OpenVPNService::class.java).create()
    private val requests = mutableMapOf<Activity, Pair<Activity, Intent>>()
    private var starts = 0

    init {
        shadowOf(app.packageManager).getInternalMutablePackageInfo("com.speed.vpn.co").signatures = arrayOf(Signature("0102"))
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, OpenVPNService::class.java), service.get().onBind(Intent(OpenVPNService.START_SERVICE))
        )
    }

    val top: Activity get() = stack.last().get()

    fun launch(cls: Class<out Activity>, intent: Intent = Intent(app, cls)): Activity {
        stack += Robolectric.buildActivity(cls, intent).setup()
        return top.also { settle() }
    }

    /** Runs the main loop and gives the app's threads time, handling what the app starts. */
    fun settle(millis: Long = 1000) {
        // The loop always makes at least one pass. Each pass advances the fake clock 20 ms and
        // sleeps 20 ms of real time, until the wall-clock deadline.
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // Each pass handles at most one service start, one activity start and one finishing
            // top activity; anything more waits for later passes.
            shadowOf(app).nextStartedService?.let { service.withIntent(it).startCommand(0, ++starts) }
            shadowOf(app).nextStartedActivity?.let { start(it) }
            stack.lastOrNull()?.takeIf { it.get().isFinishing }?.let { finished(it) }
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }

    private fun start(intent: Intent) {
        val requester = top
        // The record is taken only if it holds this very intent object. A plain start carries
        // request code -1 (Activity.startActivity passes -1), so it is consumed but yields null.
        val forResult = shadowOf(requester).peekNextStartedActivityForResult()?.takeIf { it.intent === intent }
            ?.also { shadowOf(requester).nextStartedActivityForResult }?.takeIf { it.requestCode >= 0 }
        val cls = intent.component?.className?.takeIf { it.startsWith("com.lorvidor") }
        if (cls != null) {
            val activity = launch(Class.forName(cls).asSubclass(Activity::class.java), intent)
            if (forResult != null) requests[activity] = requester to intent
        } else if (forResult != null) {
            // The only outside screen the app asks a result of is the VPN consent: the user accepts.
            ShadowVpnService.setPrepareResult(null)
            // The line before makes later VpnService.prepare calls return null, as happens once
            // consent is given.
            shadowOf(requester).receiveResult(intent, Activity.RESULT_OK, null)
        } else outside += intent
    }

    private fun finished(controller: ActivityController<out Activity>) {
        stack.remove(controller)
        controller.pause().stop().destroy()
        // An activity not started for a result has nothing to deliver. Otherwise the entry is
        // removed, so the result is delivered only once.
        val (requester, intent) = requests.remove(controller.get()) ?: return
        val result = shadowOf(controller.get())
        shadowOf(requester).receiveResult(intent, result.resultCode, result.resultIntent)
    }

    /**
     * Searches depth-first, each view before its children, so the n-th match is the n-th in layout
     * order. Views without an id are skipped but still searched into.
     */
    fun views(id: String, root: View = top.window.decorView): List<View> =
        (listOfNotNull(root.takeIf { it.id != View.NO_ID && it.resources.getResourceEntryName(it.id) == id }) +
            ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(id, g.getChildAt(it)) } } ?: emptyList()))

    /** Taps the view with this id name, or `name#n` for the n-th of several. */
    fun tap(name: String) {
        // "start" gives [start, 0], so n = 0; "name#2" gives [name, 2, 0], so n = 2.
        val (id, n) = (name.split('#') + "0").let { it[0] to it[1].toInt() }
        var view = views(id)[n]
        // Climbs to the nearest ancestor with a click listener, since an id may name a label
        // inside a clickable row.
        while (!view.hasOnClickListeners() && view.parent is View) view = view.parent as View
        view.performClick()
        settle()
    }

    fun texts(root: View = top.window.decorView): List<String> = when {
        !root.isShown -> emptyList()
        root is TextView -> listOf(root.text.toString()).filter { it.isNotBlank() }
        root is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Returns the dialog's texts only while the latest dialog is showing and was made on the top
     * activity; otherwise the list is empty.
     */
    fun dialog(): List<String> = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && (it.context as ContextWrapper).baseContext === top }?.let { texts(it.window!!.decorView) } ?: emptyList()
}
