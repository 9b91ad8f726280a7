/*
 * Opens a UDP listener on a free loopback port, points Neeze at it through the neeze.host and
 * neeze.port system properties, and calls Neeze.send with an SSID, a password and 3. It then waits
 * for three datagrams and prints each one both as hex and as length-prefixed fields.
 */
import com.elberen.neeze.Neeze
import org.junit.Test
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

/**
 * Neeze.send: the Wi-Fi credentials go out as UDP datagrams (through the stand-in native
 * library in stubs/neeze) to the port set in neeze.port; a listener on 127.0.0.1 shows what came.
 */
class NeezeExample {

    @Test
    fun sendToLoopback() {
        // Binding to port 0 lets the system pick a free port, and neeze.port is then set from
        // localPort.
        DatagramSocket(0, InetAddress.getByName("127.0.0.1")).use { listener ->
            listener.soTimeout = 5000
            System.setProperty("neeze.host", "127.0.0.1")
            System.setProperty("neeze.port", listener.localPort.toString())
            Neeze.setPacketInterval(10)

            val result = Neeze.send("HomeWifi", "password123", 3)
            println("Neeze.send(\"HomeWifi\", \"password123\", 3) returned $result")
            repeat(3) { i ->
                val packet = DatagramPacket(ByteArray(1024), 1024)
                listener.receive(packet)
                val bytes = packet.data.copyOf(packet.length)
                println("datagram ${i + 1} on 127.0.0.1:${listener.localPort}, ${bytes.size} bytes: " +
                    bytes.joinToString(" ") { "%02x".format(it) })
                // The parse reads one length byte, then that many UTF-8 bytes, for each of ssid,
                // password and key in turn; "HomeWifi" comes as 08 followed by 8 bytes. The byte
                // after the third field is printed as the flag.
                var pos = 0
                val fields = listOf("ssid", "password", "key").map { name ->
                    val len = bytes[pos++].toInt() and 0xff
                    val text = String(bytes, pos, len, Charsets.UTF_8)
                    pos += len
                    "$name=\"$text\""
                }
                println("  ${fields.joinToString(", ")}, flag=${bytes[pos]}")
            }
        }
    }
}
