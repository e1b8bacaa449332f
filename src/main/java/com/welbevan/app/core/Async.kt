/*
 * Runs work on a new thread and posts its result or error to the main-looper handler that onMain
 * also uses.
 */
package com.welbevan.app.core

import android.os.Handler
import android.os.Looper

/** 主线程（UI 线程）执行。 */
private val mainHandler = Handler(Looper.getMainLooper())
fun onMain(block: () -> Unit) {
    // Runs inline when already on the main thread, otherwise queues it.
    if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
}

/** 在后台线程执行任务，结果回到主线程。 */
fun <T> async(work: () -> T, onSuccess: (T) -> Unit, onError: (Throwable) -> Unit = {}) {
    Thread {
        try {
            val r = work()
            mainHandler.post { onSuccess(r) }
        } catch (e: Throwable) {
            mainHandler.post { onError(e) }
        }
    }.start()
}
