/*
 * Holds connection settings for one tunnel node, read from a JSON object.
 */
package com.welbevan.app.core

import org.json.JSONObject

data class TunnelInfo(
    val nodeId: Int,
    val nodeName: String,
    val host: String,
    val port: Int,
    val socksPort: Int,
    val protocol: String,
    val dns: String,
    val mtu: Int,
    val routeMode: String,
    val latency: Int
) {
    companion object {
        /**
         * Absent keys never throw: node id, port and latency become 0 and strings empty, while
         * SOCKS port, DNS, MTU and route mode use fixed fallbacks.
         */
        fun from(o: JSONObject) = TunnelInfo(
            nodeId = o.optInt("node_id"),
            nodeName = o.optString("node_name"),
            host = o.optString("host"),
            port = o.optInt("port"),
            socksPort = o.optInt("socks_port", 1080),
            protocol = o.optString("protocol"),
            dns = o.optString("dns", "1.1.1.1"),
            mtu = o.optInt("mtu", 1400),
            routeMode = o.optString("route_mode", "smart"),
            latency = o.optInt("latency")
        )
    }
}
