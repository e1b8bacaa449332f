/*
 * Four tabs, each pairing a constant with the label text shown for it.
 */
package com.welbevan.app.ui

enum class Tab(val label: String) {
    HOME("首页"),
    NODES("节点"),
    PLANS("套餐"),
    PROFILE("我的"),
}
