/*
 * Checks the native Neeze sender against a local UDP socket named through the neeze.host and
 * neeze.port properties: send returns 0, and the socket gets the same datagram twice, as the count
 * 2 asks.
 */
package com.elberen.neeze

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

class NeezeTest {

    @Test
    fun sendDeliversCredentialsCountTimes() {
        DatagramSocket(0, InetAddress.getByName("127.0.0.1")).use { listener ->
            listener.soTimeout = 5000
            System.setProperty("neeze.host", "127.0.0.1")
            System.setProperty("neeze.port", listener.localPort.toString())

            assertEquals(0, Neeze.send("Home-\u7f51", "secret", 2, "k1"))

            val ssid = "Home-\u7f51".toByteArray(Charsets.UTF_8)
            // Each string is preceded by its length in bytes, so the SSID's is its UTF-8 size,
            // which is more than its 6 characters.
            val expected = byteArrayOf(ssid.size.toByte()) + ssid +
                byteArrayOf(6) + "secret".toByteArray() + byteArrayOf(2) + "k1".toByteArray() + byteArrayOf(0)
            repeat(2) {
                val packet = DatagramPacket(ByteArray(1024), 1024)
                listener.receive(packet)
                assertArrayEquals(expected, packet.data.copyOf(packet.length))
            }
        }
    }
}
