package com.welbevan.app.core

/** The values of Order.status. */
object OrderStatus {
    const val paid = "paid"
    const val pending = "pending"
    const val cancelled = "cancelled"
}
