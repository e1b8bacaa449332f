/*
 * Starts the app: it hands SessionStore the activity before setting AppRoot as Compose content, so
 * the store is initialised first.
 */
package com.welbevan.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.welbevan.app.core.SessionStore
import com.welbevan.app.ui.AppRoot

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SessionStore.init(this)
        setContent { AppRoot() }
    }
}
