/*
 * Holds one composable lambda, created once when the object is first loaded, so every caller
 * reuses the same instance.
 */
package com.welbevan.app.ui

import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.composableLambdaInstance

object ProfileScreenSingletons {
    internal val title: ComposableLambda = composableLambdaInstance(
        -1150870308,
        false,
        profileTitle
    )
}
