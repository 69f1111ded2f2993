/*
 * An OpenVPN profile holding a name, the config text, a random UUID per instance and the last-used
 * time.
 */
package com.lorvidor.core

import android.content.Context
import com.lorvidor.R
import java.util.UUID

class VpnProfile(val name: String, val config: String) {
    val uuid: UUID = UUID.randomUUID()
    var lastUsed = 0L

    /** The first `remote host [port]` line of the config; OpenVPN's default port is 1194. */
    val remote: Pair<String, Int>?
        get() = Regex("""(?m)^\s*remote\s+(\S+)(?:\s+(\d+))?""").find(config)
            ?.let { it.groupValues[1] to (it.groupValues[2].toIntOrNull() ?: 1194) }

    /**
     * Example: a config line "remote host.example 443" gives host.example and 443, so this returns
     * no_error_found.
     */
    fun checkProfile(context: Context): Int = if (remote == null) R.string.no_remote_defined else R.string.no_error_found
}
