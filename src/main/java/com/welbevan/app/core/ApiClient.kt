/*
 * Calls the service's API over HttpURLConnection: baseUrl plus the path, GET values in the query
 * string, POST bodies as JSON, the login token as a Bearer header. Every answer is
 * {"code", "msg", "data"}: get and post return data, and any other code or an HTTP error throws an
 * IOException whose message is msg, which the screens show.
 */
package com.welbevan.app.core

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

object ApiClient {
    @Volatile var baseUrl: String = ""
    @Volatile var token: String? = null

    fun get(path: String, query: Map<String, Any> = emptyMap()): Any? {
        val q = query.entries.joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v.toString(), "UTF-8")}" }
        return request("GET", if (q.isEmpty()) path else "$path?$q", null)
    }

    fun post(path: String, body: JSONObject = JSONObject()): Any? = request("POST", path, body)

    private fun request(method: String, path: String, body: JSONObject?): Any? {
        val conn = URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            token?.takeIf { it.isNotEmpty() }?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val status = conn.responseCode
            val text = (if (status >= 400) conn.errorStream else conn.inputStream)
                ?.use { String(it.readBytes(), Charsets.UTF_8) }.orEmpty()
            val o = try { JSONObject(text) } catch (e: Exception) { throw IOException("服务器响应异常（HTTP $status）") }
            if (status >= 400 || o.optInt("code", -1) != 0) {
                throw IOException(o.optString("msg").ifBlank { "请求失败（HTTP $status）" })
            }
            return o.opt("data")
        } finally {
            conn.disconnect()
        }
    }
}
