/*
 * Holds one notice for display, read from a JSON object by from(), which maps snake_case keys onto
 * camelCase properties.
 */
package com.welbevan.app.core

import org.json.JSONObject

data class Notice(
    val id: Int, val title: String, val content: String,
    val typeText: String, val isTop: Boolean, val publishTime: String,
) {
    companion object {
        /**
         * When a key is absent, typeText falls back to a fixed label and isTop to false.
         */
        fun from(o: JSONObject) = Notice(
            id = o.optInt("id"), title = o.optString("title"),
            content = o.optString("content"),
            typeText = o.optString("type_text", "公告"),
            isTop = o.optBoolean("is_top"),
            publishTime = o.optString("publish_time"),
        )
    }
}
