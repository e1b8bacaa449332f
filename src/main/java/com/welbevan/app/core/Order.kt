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
         * A missing paid_time yields an empty string from optString, and ifBlank turns that, or
         * whitespace, into null, so a null paidTime separates unpaid orders from paid ones; a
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
            paidTime = o.optString("paid_time").ifBlank { null },
            createTime = o.optString("create_time"),
        )
    }
}
