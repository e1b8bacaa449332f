/*
 * Wraps each backend endpoint in a typed call: it builds a JSONObject body or query map, sends it
 * through ApiClient, casts the reply to JSONObject and maps its fields into model types. Login,
 * register, me, payOrder and changePassword also write the returned token, user or membership into
 * SessionStore, so the stored session follows the server after those calls. List endpoints share
 * the private list helper, which reads an array stored under "list" unless another key is given.
 * Every call is synchronous, and errors from ApiClient or getJSONObject reach the caller, except
 * in logout.
 */
package com.welbevan.app.core

import org.json.JSONObject

// 业务仓库：把 API 返回的 JSONObject 转成模型
object Repo {
    // ===== 认证 =====
    fun login(account: String, password: String): Pair<User, Membership> {
        val r = JSONObject().put("account", account).put("password", password)
        val d = (ApiClient.post("/api/auth/login", r) as JSONObject)
        // Login and register share saveAuth because both replies carry the same token, user and
        // membership fields.
        return saveAuth(d)
    }
    fun register(email: String, password: String, phone: String, inviteCode: String): Pair<User, Membership> {
        val r = JSONObject().put("email", email).put("password", password).put("phone", phone).put("invite_code", inviteCode)
        val d = (ApiClient.post("/api/auth/register", r) as JSONObject)
        return saveAuth(d)
    }
    private fun saveAuth(d: JSONObject): Pair<User, Membership> {
        val token = d.optString("token")
        // getJSONObject throws if user or membership is missing, and that happens before
        // saveSession runs, so a malformed reply leaves the stored session unchanged; a missing
        // token instead becomes "", which loggedIn treats as logged out.
        val u = d.getJSONObject("user"); val m = d.getJSONObject("membership")
        SessionStore.saveSession(token, u.toString(), m.toString())
        return User.from(u) to Membership.from(m)
    }
    fun logout() {
        // runCatching swallows the request failure so the local session is cleared even when the
        // server or network is unreachable.
        runCatching { ApiClient.post("/api/auth/logout") }
        SessionStore.clear()
    }
    fun me(): Pair<User, Membership> {
        val d = ApiClient.get("/api/auth/me") as JSONObject
        val u = d.getJSONObject("user"); val m = d.getJSONObject("membership")
        // The token is left as it is; only the cached user and membership are refreshed.
        SessionStore.userJson = u.toString(); SessionStore.membershipJson = m.toString()
        return User.from(u) to Membership.from(m)
    }
    fun profile(): JSONObject = ApiClient.get("/api/user/profile") as JSONObject

    // ===== 节点 =====
    fun nodes(): List<VpnNode> {
        val d = ApiClient.get("/api/nodes") as JSONObject
        return d.list().map { VpnNode.from(it) }
    }

    // ===== 套餐 / 订单 =====
    fun plans(): List<Plan> {
        val d = ApiClient.get("/api/plans") as JSONObject
        return d.list().map { Plan.from(it) }
    }
    fun orders(): List<Order> {
        // Only the first page of 20 orders is requested.
        val d = ApiClient.get("/api/orders", mapOf("page" to 1, "page_size" to 20)) as JSONObject
        return d.list().map { Order.from(it) }
    }
    fun createOrder(planId: Int, payMethod: String): Order {
        val r = JSONObject().put("plan_id", planId).put("pay_method", payMethod)
        val d = ApiClient.post("/api/orders", r) as JSONObject
        return Order.from(d.getJSONObject("order"))
    }
    fun payOrder(orderNo: String): Membership {
        val d = ApiClient.post("/api/orders/$orderNo/pay") as JSONObject
        // The membership is persisted only after Membership.from has parsed it without throwing.
        return Membership.from(d.getJSONObject("membership")).also {
            SessionStore.membershipJson = d.getJSONObject("membership").toString()
        }
    }
    /**
     * Returns the new membership paired with the created order; if payOrder throws, the created
     * order is not returned and the exception propagates.
     */
    fun buyPlan(planId: Int, payMethod: String) = createOrder(planId, payMethod).let { payOrder(it.orderNo) to it }
    fun cancelOrder(orderNo: String) { ApiClient.post("/api/orders/$orderNo/cancel") }

    // ===== 流量 =====
    fun traffic(days: Int = 7): TrafficStats {
        val d = ApiClient.get("/api/user/traffic", mapOf("days" to days)) as JSONObject
        // The opt getters turn missing numbers into 0 and missing strings into "".
        val daysList = d.list("days").map {
            TrafficDay(it.optString("date"), it.optLong("up_bytes"), it.optLong("down_bytes"), it.optLong("total"))
        }
        val nodesList = d.list("nodes").map {
            TrafficNodeStat(it.optInt("node_id"), it.optString("name"), it.optString("flag"),
                it.optLong("bytes"), it.optInt("duration"))
        }
        // When membership is absent, Membership.from receives an empty object instead of the call
        // failing.
        return TrafficStats(daysList, nodesList, d.optLong("total_bytes"),
            Membership.from(d.optJSONObject("membership") ?: JSONObject()))
    }

    // ===== 公告 =====
    fun notices(page: Int = 1): List<Notice> {
        val d = ApiClient.get("/api/notices", mapOf("page" to page, "page_size" to 20)) as JSONObject
        return d.list().map { Notice.from(it) }
    }

    // ===== App 配置 =====
    fun appConfig(): AppConfig = AppConfig.from(ApiClient.get("/api/app/config") as JSONObject)

    // ===== 设备会话 =====
    fun startSession(nodeId: Int, clientVersion: String): StartSessionResult {
        val r = JSONObject().put("node_id", nodeId).put("client_version", clientVersion)
        val d = ApiClient.post("/api/sessions/start", r) as JSONObject
        return StartSessionResult.from(d)
    }
    fun heartbeat(sessionKey: String, up: Long, down: Long): HeartbeatResult {
        val r = JSONObject().put("session_key", sessionKey).put("up_bytes", up).put("down_bytes", down)
        val d = ApiClient.post("/api/sessions/heartbeat", r) as JSONObject
        // reason is "" when the server sends none.
        return HeartbeatResult(d.optLong("traffic_left"), d.optBoolean("should_disconnect"), d.optString("reason"))
    }
    fun endSession(sessionKey: String, up: Long, down: Long, duration: Long) {
        val r = JSONObject().put("session_key", sessionKey).put("up_bytes", up).put("down_bytes", down).put("duration", duration)
        ApiClient.post("/api/sessions/end", r)
    }
    fun activeSessions(): List<ActiveSession> {
        val d = ApiClient.get("/api/sessions/active") as JSONObject
        return d.list().map {
            ActiveSession(it.optString("session_key"), it.optString("assigned_ip"), it.optString("node_name"),
                it.optString("flag"), it.optLong("up_bytes"), it.optLong("down_bytes"), it.optString("started_at"))
        }
    }
    fun kickSession(sessionKey: String) {
        ApiClient.post("/api/sessions/kick", JSONObject().put("session_key", sessionKey))
    }

    // ===== 个人信息 =====
    fun changePassword(old: String, new: String): String {
        val d = ApiClient.post("/api/user/password", JSONObject().put("old_password", old).put("new_password", new)) as JSONObject
        val newToken = d.optString("token")
        // The token setter also updates ApiClient.token, so later requests use the token returned
        // by the password change.
        SessionStore.token = newToken
        return newToken
    }
    fun updateProfile(nickname: String) {
        ApiClient.post("/api/user/profile", JSONObject().put("nickname", nickname))
    }

    /**
     * A missing or non-array key gives an empty list, and elements that are not objects are
     * skipped, so [{"id":1}, 5, null] yields one item.
     */
    private fun JSONObject.list(key: String = "list"): List<JSONObject> {
        val arr = optJSONArray(key) ?: return emptyList()
        val out = ArrayList<JSONObject>(arr.length())
        for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { out.add(it) }
        return out
    }
}
