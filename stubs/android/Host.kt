/*
 * The host's part of Android (not the app's code), which Robolectric only records: it answers the
 * VPN consent screen that the app starts, and starts WelbeVanService from the intents that the app
 * sent, creating it as Android would and dropping it once it has stopped itself. The start
 * command's launcher and the tests call it; it decides nothing for the app.
 */
package com.welbevan.stubs

import android.app.Activity
import com.welbevan.app.vpn.WelbeVanService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

object Host {
    private var service: ServiceController<WelbeVanService>? = null
    private var startId = 0

    /** Answers the consent screen that [activity] opened. */
    fun answerVpnConsent(activity: Activity, allow: Boolean) {
        val shadow = shadowOf(activity)
        val request = shadow.nextStartedActivityForResult ?: error("no consent screen was opened")
        shadow.receiveResult(request.intent, if (allow) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
    }

    /** Runs each service intent that the app sent since the last call; returns how many. */
    fun startServices(): Int {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var n = 0
        while (true) {
            val intent = app.nextStartedService ?: return n
            service?.let { if (shadowOf(it.get()).isStoppedBySelf) { it.destroy(); service = null } }
            val controller = service ?: Robolectric.buildService(WelbeVanService::class.java, intent).create()
            service = controller
            controller.withIntent(intent).startCommand(0, ++startId)
            n++
        }
    }
}
