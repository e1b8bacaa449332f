/*
 * The start command's launcher (not the app's code; Robolectric is the host here). It points the
 * app's own server-address setting at the address in the system property server.url, starts
 * MainActivity as Android would, waits until the first screen has settled, prints the texts on
 * screen (the semantics tree) and, under native graphics (x86 only, with the pinned native
 * runtime), writes a screenshot of the window to target/screenshot.png. `bash stubs/standins.sh
 * app` runs it; it is not one of the tests.
 */
package com.welbevan.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import com.welbevan.app.MainActivity
import com.welbevan.app.core.SessionStore
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        System.getProperty("server.url")?.let {
            SessionStore.init(RuntimeEnvironment.getApplication())
            SessionStore.serverUrl = it
        }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitUntil(20_000) { compose.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            compose.waitForIdle()
            println("==== screen texts ====")
            println(compose.onRoot(useUnmergedTree = true).printToString())
            if (System.getProperty("robolectric.graphicsMode") != "NATIVE") {
                println("==== no screenshot: it needs native graphics (x86 with the pinned native runtime) ====")
                return
            }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val file = File("target/screenshot.png")
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("==== screenshot: ${file.absolutePath} ====")
            }
        }
    }
}
