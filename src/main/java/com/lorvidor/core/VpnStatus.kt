/*
 * Holds the latest connection state and byte totals from OpenVPNService and passes them to
 * registered state and byte-count listeners. It also keeps an in-memory log. The listener lists
 * are copy-on-write, so a listener may remove itself during a callback. A new state listener is
 * told the current state at once.
 */
package com.lorvidor.core

import android.content.Intent
import com.lorvidor.R
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList

object VpnStatus {

    interface StateListener {
        fun updateState(state: String, logmessage: String, localizedResId: Int, level: ConnectionStatus, intent: Intent?)
        fun setConnectedVPN(uuid: String)
    }

    interface ByteCountListener {
        fun updateByteCount(`in`: Long, out: Long, diffIn: Long, diffOut: Long)
    }

    private val stateListeners = CopyOnWriteArrayList<StateListener>()
    private val byteCountListeners = CopyOnWriteArrayList<ByteCountListener>()

    /** Log lines kept in memory: a message, or a string id as "#id". */
    val log: MutableList<String> = Collections.synchronizedList(ArrayList())

    private var state = "NOPROCESS"
    private var message = ""
    private var resId = R.string.state_noprocess
    private var level = ConnectionStatus.LEVEL_NOTCONNECTED
    private var lastIn = 0L
    private var lastOut = 0L

    @Synchronized
    fun addStateListener(listener: StateListener) {
        // addIfAbsent makes a repeat registration a no-op, so the initial callback fires once per
        // listener.
        if (stateListeners.addIfAbsent(listener)) listener.updateState(state, message, resId, level, null)
    }

    fun removeStateListener(listener: StateListener) = stateListeners.remove(listener)

    fun addByteCountListener(listener: ByteCountListener) = byteCountListeners.addIfAbsent(listener)

    fun removeByteCountListener(listener: ByteCountListener) = byteCountListeners.remove(listener)

    /**
     * Synchronized together with addStateListener, so a new listener cannot read an old state and
     * then miss the change that replaced it.
     */
    @Synchronized
    fun updateStateString(state: String, msg: String, resId: Int, level: ConnectionStatus) {
        this.state = state
        message = msg
        this.resId = resId
        this.level = level
        stateListeners.forEach { it.updateState(state, msg, resId, level, null) }
    }

    /**
     * The UUID is not stored, so listeners added later never receive it.
     */
    fun setConnectedVPN(uuid: String) = stateListeners.forEach { it.setConnectedVPN(uuid) }

    /** Takes the process's running totals; a total below the last one means a new process counting from zero. */
    @Synchronized
    fun updateByteCount(`in`: Long, out: Long) {
        // Example: a last total of 5000 and a new one of 7000 give a diff of 2000, while a new
        // total of 300 after 5000 gives a diff of 300.
        val diffIn = if (`in` < lastIn) `in` else `in` - lastIn
        val diffOut = if (out < lastOut) out else out - lastOut
        lastIn = `in`
        lastOut = out
        byteCountListeners.forEach { it.updateByteCount(`in`, out, diffIn, diffOut) }
    }

    fun clearLog() = log.clear()

    fun logInfo(message: String) = log.add(message)

    fun logError(resId: Int) = log.add("#$resId")

    fun logException(tag: String, e: Exception) = log.add("$tag: $e")
}
