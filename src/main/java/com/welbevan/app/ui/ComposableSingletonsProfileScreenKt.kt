/*
 * Holds one composable lambda, created once when the object is first loaded, so every caller
 * reuses the same instance.
 */
package com.welbevan.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

object `ComposableSingletons$ProfileScreenKt` {
    /**
     * The cast is unchecked because the returned lambda's generic function type cannot be verified
     * at runtime.
     */
    @Suppress("UNCHECKED_CAST")
    internal val `lambda$_1150870308`: (Composer, Int) -> Unit = composableLambdaInstance(
        -1150870308,
        false,
        `ComposableSingletons$ProfileScreenKt$1`
    ) as (Composer, Int) -> Unit
}
