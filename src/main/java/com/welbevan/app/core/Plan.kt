/*
 * Holds one purchasable plan, read from a JSON object by from(), with prices and per-day cost
 * taken as sent.
 */
package com.welbevan.app.core

import org.json.JSONObject

data class Plan(
    val id: Int, val name: String, val days: Int, val trafficGb: Int,
    val price: Double, val originalPrice: Double, val deviceLimit: Int,
    val description: String, val badge: String, val perDay: Double,
) {
    companion object {
        /**
         * A missing device_limit defaults to 1 while the other numbers default to 0, and perDay is
         * read from the JSON rather than derived from price and days.
         */
        fun from(o: JSONObject) = Plan(
            id = o.optInt("id"), name = o.optString("name"),
            days = o.optInt("days"), trafficGb = o.optInt("traffic_gb"),
            price = o.optDouble("price", 0.0),
            originalPrice = o.optDouble("original_price", 0.0),
            deviceLimit = o.optInt("device_limit", 1),
            description = o.optString("description"),
            badge = o.optString("badge"),
            perDay = o.optDouble("per_day", 0.0),
        )
    }
}
