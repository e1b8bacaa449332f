/*
 * Relays DNS queries captured from the tunnel through a SOCKS5 proxy using UDP ASSOCIATE.
 * connect() must run first: it opens and protects a TCP control socket, negotiates no-auth,
 * requests an association, records the relay endpoint the proxy reports, and opens a protected UDP
 * socket. handlePacket() then pulls the DNS payload out of an IPv4/UDP packet for port 53, and
 * exchange() wraps it in a SOCKS5 UDP frame, sends it to the relay and waits for the reply with
 * the same DNS ID. buildUdpPacket() wraps that reply in a new IPv4/UDP packet with addresses and
 * ports swapped. close() releases both sockets.
 */
package com.welbevan.app.vpn

import java.io.IOException
import java.io.InputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket

/**
 * SOCKS5 UDP ASSOCIATE：
 *   TCP 控制连接 → 握手 → UDP ASSOCIATE 拿到 relay 地址
 *   然后把整包 DNS（IP→UDP→DNS）封成 SOCKS5 UDP 帧发给 relay
 *
 * 任意一步出错抛异常。
 */
class Socks5DnsRelay(
    private val proxyHost: String,
    private val proxyPort: Int,
    private val protector: SocketProtector,
    private val timeoutMs: Int = 8000
) {
    /**
     * Only IPv4 results are used as the frame's destination; a name is resolved again on every
     * exchange.
     */
    var dnsServer: String = "1.1.1.1"

    /**
     * The control connection is kept open for as long as the relay is in use, and is checked by
     * isConnected.
     */
    private var control: Socket? = null
    private var udp: DatagramSocket? = null
    private var relayAddress: InetAddress? = null
    /**
     * Stored as an unsigned value from 0 to 65535, parsed big-endian from the proxy's reply.
     */
    private var relayPort: Int = 0

    val isConnected: Boolean
        get() = control?.isConnected == true && udp != null

    /** TCP 控制连接 + 协商 + UDP ASSOCIATE；任意失败抛异常。 */
    fun connect() {
        val ctl = Socket()
        control = ctl // 先保存，失败时 close() 也能释放它
        // Protection is applied before connecting; if it is refused, the socket is already stored
        // in control, so close() can still release it.
        if (!protector.protectTcp(ctl)) {
            throw IOException("无法保护控制连接，VPN 服务未就绪")
        }
        ctl.connect(InetSocketAddress(proxyHost, proxyPort), timeoutMs)
        ctl.soTimeout = timeoutMs

        val out = ctl.outputStream
        val inp = ctl.inputStream

        // 1. 握手 NO AUTH
        out.write(byteArrayOf(0x05, 0x01, 0x00))
        out.flush()
        val greet = ByteArray(2); readFully(inp, greet)
        if (greet[0] != 0x05.toByte() || greet[1] != 0x00.toByte()) {
            throw IOException("")
        }

        // 2. UDP ASSOCIATE
        out.write(byteArrayOf(0x05, 0x03, 0x00, 0x01, 0, 0, 0, 0, 0, 0))
        out.flush()

        // The reply starts with VER, REP, RSV and ATYP; REP must be 0 (success), and ATYP decides
        // how many address bytes follow.
        val rep = ByteArray(4); readFully(inp, rep)
        if (rep[0] != 0x05.toByte() || rep[1] != 0x00.toByte()) {
            throw IOException("" + rep[1].toInt() + "")
        }
        val atyp = rep[3]
        val addr: InetAddress = when (atyp) {
            0x01.toByte() -> {
                val ip = ByteArray(4); readFully(inp, ip)
                InetAddress.getByAddress(ip)
            }
            0x03.toByte() -> {
                val len = inp.read()
                if (len <= 0) throw IOException("SOCKS5 地址解析失败")
                val name = ByteArray(len); readFully(inp, name)
                InetAddress.getByName(String(name, Charsets.US_ASCII))
            }
            0x04.toByte() -> {
                val ip = ByteArray(16); readFully(inp, ip)
                InetAddress.getByAddress(ip)
            }
            else -> throw IOException("SOCKS5 返回未知地址类型")
        }
        val portBuf = ByteArray(2); readFully(inp, portBuf)
        // For example, the bytes 0x1F 0x90 become (0x1F shl 8) or 0x90 = 8080; masking with 0xFF
        // keeps signed bytes from turning negative.
        relayPort = ((portBuf[0].toInt() and 0xFF) shl 8) or (portBuf[1].toInt() and 0xFF)
        relayAddress = if (addr.isAnyLocalAddress) InetAddress.getByName(proxyHost) else addr

        val u = DatagramSocket()
        if (!protector.protectUdp(u)) {
            u.close()
            throw IOException("无法保护 UDP 套接字")
        }
        // receive() in exchange() throws SocketTimeoutException after 4 seconds without a
        // datagram, and that exception propagates to the caller of handlePacket.
        u.soTimeout = 4000
        udp = u
    }

    /**
     * 处理一个发往 53 端口的 IPv4/UDP 包。
     * 返回构建好的 DNS 响应 IP 包，可直接回写到 TUN；返回 null 表示未处理。
     */
    fun handlePacket(packet: ByteArray, length: Int): ByteArray? {
        // 28 bytes is the smallest IPv4 header (20) plus a UDP header (8); anything shorter or not
        // version 4 is left unhandled.
        if (length < 28) return null
        val ver = (packet[0].toInt() and 0xFF) shr 4
        if (ver != 4) return null
        val ihl = (packet[0].toInt() and 0x0F) * 4
        if (ihl < 20 || length < ihl + 8) return null
        if ((packet[9].toInt() and 0xFF) != 17) return null // 只处理 UDP

        val srcPort = ((packet[ihl].toInt() and 0xFF) shl 8) or (packet[ihl + 1].toInt() and 0xFF)
        val dstPort = ((packet[ihl + 2].toInt() and 0xFF) shl 8) or (packet[ihl + 3].toInt() and 0xFF)
        if (dstPort != 53) return null

        val udpLen = ((packet[ihl + 4].toInt() and 0xFF) shl 8) or (packet[ihl + 5].toInt() and 0xFF)
        val dnsOffset = ihl + 8
        // The smaller of the UDP length field and the bytes actually captured is used. For
        // example, ihl 20, udpLen 40 and length 60 give min(32, 32) = 32 DNS bytes starting at
        // offset 28.
        val dnsLen = minOf(udpLen - 8, length - dnsOffset)
        if (dnsLen <= 0) return null
        val dnsQuery = packet.copyOfRange(dnsOffset, dnsOffset + dnsLen)

        val dnsReply = exchange(dnsQuery) ?: return null

        val srcIp = packet.copyOfRange(16, 20)
        val dstIp = packet.copyOfRange(12, 16)
        return buildUdpPacket(srcIp, dstIp, dstPort, srcPort, dnsReply)
    }

    /** 通过 SOCKS5 UDP 帧发出一段 DNS 询问，返回收到的响应 DNS 报文。 */
    private fun exchange(query: ByteArray): ByteArray? {
        val u = udp ?: return null
        val addr = relayAddress ?: return null

        // 目标用 DNS 服务器的 IPv4 地址，无法解析或非 IPv4 时用 1.1.1.1
        val ipBytes = try {
            val ip = InetAddress.getByName(dnsServer).address
            if (ip.size == 4) ip else byteArrayOf(1, 1, 1, 1)
        } catch (_: Exception) {
            byteArrayOf(1, 1, 1, 1)
        }

        // SOCKS5 UDP 帧：RSV(2)=0,FRAG=0,ATYP=1,IP(4),PORT(2)=53,DATA
        val frame = ByteArray(10 + query.size)
        frame[0] = 0; frame[1] = 0; frame[2] = 0; frame[3] = 0x01
        System.arraycopy(ipBytes, 0, frame, 4, 4)
        frame[8] = 0; frame[9] = 53
        System.arraycopy(query, 0, frame, 10, query.size)

        u.send(DatagramPacket(frame, frame.size, addr, relayPort))

        // A buffer of 65535 bytes holds the largest possible UDP payload, so no relay datagram is
        // cut short.
        val buf = ByteArray(65535)
        while (true) {
            val reply = DatagramPacket(buf, buf.size)
            u.receive(reply)
            val data = buf.copyOfRange(0, reply.length)
            // A reply shorter than the minimum 10-byte frame header ends the exchange with null
            // instead of skipping to the next datagram.
            if (data.size < 10) return null

            val atyp = data[3].toInt() and 0xFF
            // The header length is 4 bytes of RSV/FRAG/ATYP plus the address plus 2 port bytes:
            // 4+4+2 = 10 for IPv4, 4+1+len+2 = 7+len for a domain name, and 4+16+2 = 22 for IPv6.
            val headerLen = when (atyp) {
                0x01 -> 10
                0x03 -> 7 + (data[4].toInt() and 0xFF)
                0x04 -> 22
                else -> return null
            }
            if (data.size <= headerLen) return null
            val dns = data.copyOfRange(headerLen, data.size)
            // 先前超时询问的迟到响应带着它自己的 ID，跳过它，接着等本次询问的响应
            if (dns.take(2) == query.take(2)) return dns
        }
    }

    /** 组装 IPv4+UDP+DNS 包，计算 IP 头校验和，UDP 校验和置 0。 */
    private fun buildUdpPacket(
        srcIp: ByteArray, dstIp: ByteArray, srcPort: Int, dstPort: Int, payload: ByteArray
    ): ByteArray {
        // The header is always 20 bytes with no options, which is why pkt[0] is 0x45 (version 4,
        // IHL 5).
        val totalLen = 20 + 8 + payload.size
        val pkt = ByteArray(totalLen)
        pkt[0] = 0x45
        pkt[1] = 0
        pkt[2] = ((totalLen shr 8) and 0xFF).toByte()
        pkt[3] = (totalLen and 0xFF).toByte()
        pkt[4] = 0; pkt[5] = 0   // ID
        pkt[6] = 0x40; pkt[7] = 0 // DF
        pkt[8] = 64               // TTL
        pkt[9] = 17               // UDP
        System.arraycopy(srcIp, 0, pkt, 12, 4)
        System.arraycopy(dstIp, 0, pkt, 16, 4)
        // The checksum field (bytes 10–11) is still zero when the sum is taken, as the header
        // checksum requires, and is written afterwards.
        val csum = ipChecksum(pkt, 0, 20)
        pkt[10] = ((csum shr 8) and 0xFF).toByte()
        pkt[11] = (csum and 0xFF).toByte()
        pkt[20] = ((srcPort shr 8) and 0xFF).toByte()
        pkt[21] = (srcPort and 0xFF).toByte()
        pkt[22] = ((dstPort shr 8) and 0xFF).toByte()
        pkt[23] = (dstPort and 0xFF).toByte()
        val udpLen = 8 + payload.size
        pkt[24] = ((udpLen shr 8) and 0xFF).toByte()
        pkt[25] = (udpLen and 0xFF).toByte()
        pkt[26] = 0; pkt[27] = 0   // 校验和 0：UDP 不强制要求（仅 IPv4）
        System.arraycopy(payload, 0, pkt, 28, payload.size)
        return pkt
    }

    /**
     * Computes the one's-complement sum of 16-bit big-endian words, padding an odd trailing byte
     * with zero. Carries are then folded back into the low 16 bits, and the result is inverted.
     */
    private fun ipChecksum(data: ByteArray, offset: Int, length: Int): Int {
        var sum = 0L
        var i = offset
        while (i < offset + length) {
            sum += ((data[i].toInt() and 0xFF) shl 8) or
                    if (i + 1 < offset + length) (data[i + 1].toInt() and 0xFF) else 0
            i += 2
        }
        while (sum shr 16 != 0L) sum = (sum and 0xFFFF) + (sum shr 16)
        return (sum.inv() and 0xFFFF).toInt()
    }

    /**
     * InputStream.read may return fewer bytes than requested, so this loops until the buffer is
     * full. An end of stream before that throws IOException.
     */
    private fun readFully(inp: InputStream, buf: ByteArray) {
        var off = 0
        while (off < buf.size) {
            val n = inp.read(buf, off, buf.size - off)
            if (n < 0) throw IOException("")
            off += n
        }
    }

    /**
     * Errors from closing are ignored so that both sockets are always attempted. relayAddress and
     * relayPort are left as they were.
     */
    fun close() {
        try { control?.close() } catch (_: Exception) {}
        try { udp?.close() } catch (_: Exception) {}
        control = null
        udp = null
    }
}
