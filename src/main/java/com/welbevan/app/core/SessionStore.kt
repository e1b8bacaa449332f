/*
 * Keeps the session in a private SharedPreferences file and copies serverUrl and token into
 * ApiClient on each write. init must run first, because sp is lateinit and any property read
 * before it throws. Writes use apply, so getters see the new value at once while the disk write
 * happens later.
 */
package com.welbevan.app.core

import android.content.Context
import android.content.SharedPreferences

// 持久化存储：服务器地址 / token / 用户 / 套餐 / 上次选中节点
object SessionStore {
    private const val PREFS = "welbevan_session"
    private lateinit var sp: SharedPreferences

    fun init(context: Context) {
        sp = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Gives ApiClient the stored server address and token right at startup, before any request
        // is sent.
        ApiClient.baseUrl = serverUrl
        ApiClient.token = token
    }

    var serverUrl: String
        get() = sp.getString("server_url", "http://10.0.2.2:8010") ?: "http://10.0.2.2:8010"
        set(v) { sp.edit().putString("server_url", v.trim().trimEnd()).apply(); ApiClient.baseUrl = v.trim().trimEnd() }

    var token: String?
        get() = sp.getString("token", null)
        set(v) { sp.edit().putString("token", v).apply(); ApiClient.token = v }

    var userJson: String?
        get() = sp.getString("user", null)
        set(v) { sp.edit().putString("user", v).apply() }

    var membershipJson: String?
        get() = sp.getString("membership", null)
        set(v) { sp.edit().putString("membership", v).apply() }

    /**
     * 0 means no node has been selected yet.
     */
    var selectedNodeId: Int
        get() = sp.getInt("node_id", 0)
        set(v) { sp.edit().putInt("node_id", v).apply() }

    /**
     * An empty token counts as logged out, the same as null.
     */
    val loggedIn: Boolean get() = !token.isNullOrEmpty()

    fun saveSession(token: String, userJson: String, membershipJson: String) {
        this.token = token; this.userJson = userJson; this.membershipJson = membershipJson
    }
    fun clear() {
        // Server URL and selected node survive logout. ApiClient.token is reset here because
        // removing the key skips the token setter.
        sp.edit().remove("token").remove("user").remove("membership").apply()
        ApiClient.token = null
    }
}
