/*
 * Stand-in for the device's side of a VPN (not the app's code). Robolectric shadows neither
 * VpnService.Builder.establish() nor VpnService.protect(DatagramSocket): here establish() hands
 * the service one end of a local UNIX socket pair in place of the TUN interface, and Tun.apps is
 * the other end, where the host writes packets from apps and reads what the service writes back.
 * The addresses and routes that the service asks for are taken and not applied. protect() answers
 * true: there is no route to keep the relay's sockets out of. Registered in
 * src/test/resources/robolectric.properties. It computes nothing for the app.
 */
package com.welbevan.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileDescriptor
import java.net.DatagramSocket
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVpnService

@Implements(VpnService::class)
class ShadowDeviceVpnService : ShadowVpnService() {
    @Implementation
    fun protect(socket: DatagramSocket): Boolean = true
}

@Implements(VpnService.Builder::class)
class ShadowDeviceVpnBuilder {
    @RealObject lateinit var builder: VpnService.Builder

    // The device's addresses and routes are not stood in (their parser is Android's own libcore).
    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder

    @Implementation
    fun establish(): ParcelFileDescriptor = Tun.open()
}

object Tun {
    /** The apps' end of the interface that establish() handed out last. */
    @Volatile var apps: SocketChannel? = null

    fun open(): ParcelFileDescriptor {
        val dir = Files.createTempDirectory("tun")
        val address = UnixDomainSocketAddress.of(dir.resolve("tun"))
        val device = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(address).use { server ->
            apps = SocketChannel.open(address)
            server.accept()
        }
        dir.toFile().deleteRecursively()
        val wrapped = ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
        return TunFd(wrapped, device)
    }

    /** The service reads and writes the device end's own descriptor, as it would a TUN's. */
    private class TunFd(private val wrapped: ParcelFileDescriptor, private val device: SocketChannel) : ParcelFileDescriptor(wrapped) {
        override fun getFileDescriptor(): FileDescriptor =
            device.javaClass.getDeclaredField("fd").apply { isAccessible = true }.get(device) as FileDescriptor

        override fun close() {
            // Shutting input down first wakes a read that blocks on the descriptor.
            runCatching { device.shutdownInput() }
            device.close()
            wrapped.close()
        }
    }
}
