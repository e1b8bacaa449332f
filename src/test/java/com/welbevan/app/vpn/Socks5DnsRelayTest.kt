package com.welbevan.app.vpn

import com.welbevan.app.dnsQueryPacket
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test

/** handlePacket against a relay connected to the node stand-ins (dante, dnsmasq), so that a packet let through would be answered; the late-reply case uses a proxy of its own. */
class Socks5DnsRelayTest {
    private val protector = object : SocketProtector {
        override fun protectTcp(socket: Socket) = true
        override fun protectUdp(socket: DatagramSocket) = true
    }
    private val relay = Socks5DnsRelay("127.0.0.1", 1080, protector).apply { dnsServer = "127.0.0.2" }

    @Before fun connect() = relay.connect()

    @After fun close() = relay.close()

    @Test
    fun refusesWhatIsNotIpv4UdpToPort53OrIsTooShort() {
        val query = dnsQueryPacket("check.vpn.test")
        // 27 is one byte short of the 28 that the IPv4 and UDP headers need, and the length
        // passed, not the array size, is what decides.
        assertNull(relay.handlePacket(query, 27))
        assertNull(relay.handlePacket(query.copyOf().also { it[0] = 0x65 }, query.size)) // version 6
        assertNull(relay.handlePacket(query.copyOf().also { it[0] = 0x44 }, query.size)) // header under 20 bytes
        assertNull(relay.handlePacket(query.copyOf().also { it[9] = 6 }, query.size)) // TCP
        assertNull(relay.handlePacket(query.copyOf().also { it[23] = 54 }, query.size)) // port 54
    }

    @Test
    fun answersWithAddressesAndPortsSwappedAndAValidHeaderChecksum() {
        // 60 is the query's full size: 28 header bytes, 12 for the DNS header, 16 for the encoded
        // name, and 4 for type and class.
        val reply = relay.handlePacket(dnsQueryPacket("check.vpn.test"), 60)!!
        val b = ByteBuffer.wrap(reply)
        assertEquals(0x45, reply[0].toInt())
        // The IPv4 total length matches the reply's size, and the UDP length checked below is that
        // size minus the 20-byte IPv4 header.
        assertEquals(reply.size, b.getShort(2).toInt())
        assertEquals(17, reply[9].toInt())
        assertArrayEquals(byteArrayOf(10, 8, 0, 1, 10, 8, 0, 2), reply.copyOfRange(12, 20))
        assertEquals(53, b.getShort(20).toInt())
        assertEquals(40000, b.getShort(22).toInt() and 0xFFFF)
        assertEquals(reply.size - 20, b.getShort(24).toInt())
        // Summing the header's ten 16-bit words with end-around carry gives 0xFFFF only when the
        // checksum field is the ones' complement of the rest.
        var sum = 0
        for (i in 0 until 20 step 2) sum += b.getShort(i).toInt() and 0xFFFF
        while (sum > 0xFFFF) sum = (sum and 0xFFFF) + (sum shr 16)
        assertEquals(0xFFFF, sum)
        assertEquals(0x1234, b.getShort(28).toInt())
        assertArrayEquals(byteArrayOf(10, 20, 30, 40), reply.copyOfRange(reply.size - 4, reply.size))
    }

    @Test
    fun aLateReplyToATimedOutQueryIsNotTakenAsTheAnswerToTheNextOne() {
        // A proxy of the test's own, whose UDP relay echoes each frame back only when the test says so.
        val loopback = InetAddress.getLoopbackAddress()
        // For the fake proxy, the TCP listener takes one SOCKS5 control connection, and the UDP
        // socket serves as the relay address that it announces.
        val udp = DatagramSocket(0, loopback)
        val tcp = ServerSocket(0, 1, loopback)
        thread {
            tcp.accept().use { c ->
                c.getInputStream().readNBytes(3); c.getOutputStream().write(byteArrayOf(5, 0))
                c.getInputStream().readNBytes(10)
                c.getOutputStream().write(byteArrayOf(5, 0, 0, 1, 127, 0, 0, 1, (udp.localPort shr 8).toByte(), udp.localPort.toByte()))
                c.getInputStream().read() // holds the control connection until the relay closes it
            }
        }
        val slow = Socks5DnsRelay("127.0.0.1", tcp.localPort, protector)
        try {
            slow.connect()
            // Byte 29 is the low byte of the DNS id, so this query's id becomes 0x1235 and its
            // late reply can be told apart from the second query's 0x1234.
            val first = dnsQueryPacket("check.vpn.test").also { it[29] = 0x35 }
            // Nothing echoes this query in time, so handlePacket throws the socket timeout instead
            // of returning null.
            assertThrows(SocketTimeoutException::class.java) { slow.handlePacket(first, first.size) }
            // Receives the first query at the fake relay and sends it back unchanged, so a
            // datagram with the old id is waiting before the next query goes out.
            udp.send(DatagramPacket(ByteArray(512), 512).also { udp.receive(it) }) // the first query's late reply
            // The second query is echoed from another thread, since handlePacket blocks until its
            // reply arrives.
            thread { udp.send(DatagramPacket(ByteArray(512), 512).also { udp.receive(it) }) }
            val reply = slow.handlePacket(dnsQueryPacket("check.vpn.test"), 60)!!
            // The reply carries 0x1234, so the stale 0x1235 datagram was passed over rather than
            // returned.
            assertEquals(0x1234, ByteBuffer.wrap(reply).getShort(28).toInt())
        } finally {
            slow.close(); tcp.close(); udp.close()
        }
    }
}
