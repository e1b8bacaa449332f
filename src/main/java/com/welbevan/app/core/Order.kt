/*
 * Holds one order record, read from a JSON object by from(), which leaves every field non-null
 * except paidTime.
 */
package com.welbevan.app.core

import org.json.JSONObject

data class Order(
    val id: Int,
    val orderNo: String,
    val planName: String,
    val amount: Double,
    val payMethod: String,
    val status: String,
    val statusText: String,
    val paidTime: String?,
    val createTime: String,
) {
    companion object {
        /**
         * A missing or JSON-null paid_time is null, and ifBlank turns an empty string, or
         * whitespace, into null too, so a null paidTime separates unpaid orders from paid ones; a
         * missing amount becomes 0.0.
         */
        fun from(o: JSONObject) = Order(
            id = o.optInt("id"),
            orderNo = o.optString("order_no"),
            planName = o.optString("plan_name"),
            amount = o.optDouble("amount", 0.0),
            payMethod = o.optString("pay_method"),
            status = o.optString("status"),
            statusText = o.optString("status_text"),
            paidTime = if (o.isNull("paid_time")) null else o.optString("paid_time").ifBlank { null },
            createTime = o.optString("create_time"),
        )
    }
}
