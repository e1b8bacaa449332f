/*
 * Holds connection state for the VPN service as Compose snapshot state, so composables that read
 * these properties recompose when they change. connect() resets the counters, sets CONNECTING and
 * starts the service in the foreground with the tunnel settings as intent extras. disconnect()
 * only sends a stop intent. The status itself changes when onServiceStatus, onError or
 * onDisconnected are called, and traffic figures arrive through onTraffic.
 */
package com.welbevan.app.vpn

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.welbevan.app.core.StartSessionResult
import com.welbevan.app.core.VpnNode

/**
 * VPN 状态中心。
 */
object VpnManager {
    /**
     * ERROR is set only by onError, which records the message first. CONNECTED is the only status
     * that stamps connectedAt.
     */
    enum class Status { DISCONNECTED, CONNECTING, CONNECTED, ERROR }

    var status by mutableStateOf(Status.DISCONNECTED)
        private set
    var nodeName by mutableStateOf("")
        private set
    var nodeFlag by mutableStateOf("")
        private set
    var nodeId by mutableStateOf(0)
        private set
    var sessionKey by mutableStateOf("")
        private set
    var assignedIp by mutableStateOf("")
        private set

    /**
     * Measured in epoch seconds, not milliseconds, and set only when CONNECTED is reported.
     */
    var connectedAt by mutableStateOf(0L)
        private set
    var upBytes by mutableStateOf(0L)
        private set
    var downBytes by mutableStateOf(0L)
        private set
    var upSpeed by mutableStateOf(0L)
        private set
    var downSpeed by mutableStateOf(0L)
        private set
    var errorMessage by mutableStateOf("")
        private set

    /** 当前选中的节点。 */
    var selectedNode by mutableStateOf<VpnNode?>(null)

    val isBusy: Boolean get() = status == Status.CONNECTING
    val isConnected: Boolean get() = status == Status.CONNECTED

    /**
     * Every field is written before startForegroundService, so observers already see the new node
     * and CONNECTING while the service is starting.
     */
    fun connect(context: Context, node: VpnNode, session: StartSessionResult) {
        selectedNode = node
        // A blank name from the tunnel falls back to the node's own name; the same fallback is
        // repeated for the EXTRA_NODE_NAME extra.
        nodeName = session.tunnel.nodeName.ifBlank { node.name }
        nodeFlag = node.flag
        nodeId = node.id
        sessionKey = session.sessionKey
        assignedIp = session.assignedIp
        upBytes = 0
        downBytes = 0
        upSpeed = 0
        downSpeed = 0
        errorMessage = ""
        status = Status.CONNECTING

        val intent = Intent(context, WelbeVanService::class.java).apply {
            action = WelbeVanService.ACTION_START
            putExtra(WelbeVanService.EXTRA_HOST, session.tunnel.host)
            putExtra(WelbeVanService.EXTRA_SOCKS_PORT, session.tunnel.socksPort)
            putExtra(WelbeVanService.EXTRA_DNS, session.tunnel.dns)
            putExtra(WelbeVanService.EXTRA_MTU, session.tunnel.mtu)
            putExtra(WelbeVanService.EXTRA_NODE_NAME, session.tunnel.nodeName.ifBlank { node.name })
            putExtra(WelbeVanService.EXTRA_SESSION_KEY, session.sessionKey)
            putExtra(WelbeVanService.EXTRA_ASSIGNED_IP, session.assignedIp)
        }
        context.startForegroundService(intent)
    }

    /**
     * Nothing here changes status. It stays as it was until the service reports back, for example
     * through onDisconnected.
     */
    fun disconnect(context: Context) {
        val intent = Intent(context, WelbeVanService::class.java).apply {
            action = WelbeVanService.ACTION_STOP
        }
        context.startService(intent)
    }

    /** Service 回调 */
    fun onServiceStatus(status: Status) {
        this.status = status
        if (status == Status.CONNECTED) {
            connectedAt = System.currentTimeMillis() / 1000
            errorMessage = ""
        }
    }

    /**
     * All four figures are replaced together with whatever values are passed in; nothing is
     * accumulated here.
     */
    fun onTraffic(up: Long, down: Long, upPerSec: Long, downPerSec: Long) {
        upBytes = up
        downBytes = down
        upSpeed = upPerSec
        downSpeed = downPerSec
    }

    fun onError(message: String) {
        errorMessage = message
        status = Status.ERROR
    }

    /**
     * Only the speeds are cleared. Byte totals, connectedAt and errorMessage keep their last
     * values until the next connect() resets them.
     */
    fun onDisconnected() {
        status = Status.DISCONNECTED
        upSpeed = 0
        downSpeed = 0
    }
}
