// Stand-in for the OpenVPN native binary, which can't run here. It reads the `remote` of its
// config, connects to it over TCP, takes the tunnel address the server sends first, then keeps the
// link alive with pings and writes management-interface lines (>STATE:, >BYTECOUNT:) for what it sees.
package openvpn

import java.net.Socket

class OpenVpnProcess(private val config: String, private val management: (String) -> Unit) : Thread("openvpn") {
    @Volatile
    private var socket: Socket? = null

    private fun state(name: String, address: String = "") =
        management(">STATE:${System.currentTimeMillis() / 1000},$name,,$address,,,,")

    override fun run() {
        state("CONNECTING")
        try {
            val remote = Regex("""(?m)^\s*remote\s+(\S+)(?:\s+(\d+))?""").find(config) ?: error("no remote")
            Socket(remote.groupValues[1], remote.groupValues[2].toIntOrNull() ?: 1194).use { s ->
                socket = s
                val input = s.getInputStream()
                val output = s.getOutputStream()
                val address = generateSequence { input.read().takeIf { it >= 0 && it != '\n'.code } }
                    .map { it.toChar() }.joinToString("")
                state("ASSIGN_IP", address)
                state("CONNECTED", address)
                var bytesIn = address.length + 1L
                var bytesOut = 0L
                var reported = System.currentTimeMillis()
                val ping = ByteArray(256)
                while (true) {
                    output.write(ping)
                    bytesOut += ping.size
                    var read = 0
                    while (read < ping.size) {
                        val n = input.read(ping, read, ping.size - read)
                        if (n < 0) return
                        read += n
                    }
                    bytesIn += read
                    // Real OpenVPN sends >BYTECOUNT only after the management client asks for it
                    // with the bytecount command; this reports every 2 s or more without being
                    // asked.
                    if (System.currentTimeMillis() - reported >= 2000) {
                        management(">BYTECOUNT:$bytesIn,$bytesOut")
                        reported = System.currentTimeMillis()
                    }
                    sleep(100)
                }
            }
        } catch (e: Exception) {
            management(">LOG:${System.currentTimeMillis() / 1000},N,$e")
        } finally {
            state("EXITING")
        }
    }

    fun stopProcess() {
        socket?.close()
        interrupt()
    }
}
