/*
 * Models a user profile parsed from a JSON object with snake_case keys such as invite_code and
 * create_time. The companion's from reads every field leniently, so a missing key does not throw,
 * and only the last login time can be null.
 */
package com.welbevan.app.core

import org.json.JSONObject

/**
 * 用户信息实体类
 * 存储用户的基本资料
 */
data class User(
    val id: Int,                 // 用户ID
    val email: String,           // 邮箱
    val phone: String,           // 手机号
    val nickname: String,        // 昵称
    val avatar: String,          // 头像URL
    val inviteCode: String,      // 邀请码
    val createTime: String,      // 注册时间
    val lastLoginTime: String?   // 最后登录时间（可为空）
) {
    /**
     * 静态方法：从JSON对象解析为User实例
     * @param o JSON对象
     * @return User实例
     */
    companion object {
        /**
         * Missing keys become 0 or an empty string. A blank, absent or JSON-null last_login_time
         * becomes null, so an empty value like "" yields null rather than an empty time string.
         */
        fun from(o: JSONObject) = User(
            id = o.optInt("id"),
            email = o.optString("email"),
            phone = o.optString("phone"),
            nickname = o.optString("nickname"),
            avatar = o.optString("avatar"),
            inviteCode = o.optString("invite_code"),
            createTime = o.optString("create_time"),
            lastLoginTime = o.optString("last_login_time").takeIf { it.isNotBlank() && !o.isNull("last_login_time") }
        )
    }
}
