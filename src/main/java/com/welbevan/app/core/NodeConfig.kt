/*
 * Holds one node's connection settings, read from a JSON object by from(), which fills any missing
 * optional key with a fixed default.
 */
package com.welbevan.app.core

import org.json.JSONObject

data class NodeConfig(
    val host: String, val port: Int, val socksPort: Int,
    val dns: String, val mtu: Int, val routeMode: String,
) {
    companion object {
        /**
         * A missing host gives an empty string and a missing port gives 0, since no check rejects
         * either.
         */
        fun from(o: JSONObject) = NodeConfig(
            host = o.optString("host"), port = o.optInt("port"),
            socksPort = o.optInt("socks_port", 1080),
            dns = o.optString("dns", "1.1.1.1"),
            mtu = o.optInt("mtu", 1400),
            routeMode = o.optString("route_mode", "smart"),
        )
    }
}
