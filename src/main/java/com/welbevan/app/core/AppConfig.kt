/*
 * Turns a JSON settings object into an immutable value, reading each key with an opt getter so
 * absent keys never throw.
 */
package com.welbevan.app.core

import org.json.JSONObject

data class AppConfig(
    val siteName: String,
    val siteSubtitle: String,
    val serviceQq: String,
    val serviceEmail: String,
    val registerEnabled: Boolean,
    val announcement: String,
    val appVersion: String,
) {
    companion object {
        /**
         * Missing text keys become empty strings, except site name and version, which have
         * fallbacks; registration defaults to enabled.
         */
        fun from(o: JSONObject) = AppConfig(
            siteName = o.optString("site_name", "酷云VPN"),
            siteSubtitle = o.optString("site_subtitle"),
            serviceQq = o.optString("service_qq"),
            serviceEmail = o.optString("service_email"),
            registerEnabled = o.optBoolean("register_enabled", true),
            announcement = o.optString("announcement"),
            appVersion = o.optString("app_version", "1.0.0"),
        )
    }
}
