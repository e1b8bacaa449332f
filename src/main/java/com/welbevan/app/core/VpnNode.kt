/*
 * Models a VPN server entry built from a JSON object, with display helpers for latency and load.
 * from maps snake_case keys such as is_vip onto the fields and passes any nested config object to
 * NodeConfig.from. The text getters rebuild their strings from the parsed integers on each access.
 */
package com.welbevan.app.core

import org.json.JSONObject

/**
 * VPN节点实体类
 * 存储VPN节点信息
 */
data class VpnNode(
    val id: Int,                 // 节点ID
    val name: String,            // 节点名称
    val country: String,         // 所在国家
    val city: String,            // 所在城市
    val flag: String,            // 国旗图标
    val protocol: String,        // 协议类型
    val load: Int,               // 负载百分比
    val latency: Int,            // 延迟（毫秒）
    val bandwidth: Int,          // 带宽
    val online: Int,             // 在线人数
    val isVip: Boolean,          // 是否VIP节点
    val status: String,          // 节点状态（默认online）
    val accessible: Boolean,     // 是否可访问
    val config: NodeConfig?,     // 节点配置信息
    val remark: String           // 备注信息
) {
    /**
     * 获取延迟文本显示
     * @return 格式化后的延迟字符串
     */
    val latencyText get() = if (latency > 0) "${latency} ms" else "--"

    /**
     * 获取负载文本显示
     * @return 格式化后的负载字符串
     */
    val loadText get() = "${load}%"

    /**
     * 静态方法：从JSON对象解析为VpnNode实例
     * @param o JSON对象
     * @return VpnNode实例
     */
    companion object {
        /**
         * Absent numeric fields become 0. A node without latency therefore shows "--" through
         * latencyText, while a load of 0 still reads "0%".
         */
        fun from(o: JSONObject): VpnNode {
            // This is null when config is absent or not an object, which leaves the node's config
            // null instead of failing.
            val cfg = o.optJSONObject("config")
            // Unlike the other fields, status falls back to "online" and accessible falls back to
            // true when missing, so incomplete entries count as usable.
            return VpnNode(
                id = o.optInt("id"),
                name = o.optString("name"),
                country = o.optString("country"),
                city = o.optString("city"),
                flag = o.optString("flag"),
                protocol = o.optString("protocol"),
                load = o.optInt("load"),
                latency = o.optInt("latency"),
                bandwidth = o.optInt("bandwidth"),
                online = o.optInt("online"),
                isVip = o.optBoolean("is_vip"),
                status = o.optString("status", "online"),
                accessible = o.optBoolean("accessible", true),
                config = cfg?.let { NodeConfig.from(it) },
                remark = o.optString("remark"))
        }
    }
}
