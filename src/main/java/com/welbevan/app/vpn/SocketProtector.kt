/*
 * Lets the relay exempt its TCP and UDP sockets from the VPN, reporting success.
 */
package com.welbevan.app.vpn

import java.net.DatagramSocket
import java.net.Socket

interface SocketProtector {
    fun protectTcp(socket: Socket): Boolean
    fun protectUdp(socket: DatagramSocket): Boolean
}
