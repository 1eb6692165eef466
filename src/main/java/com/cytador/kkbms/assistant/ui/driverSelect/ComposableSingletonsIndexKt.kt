/*
 * Holds three composable lambdas for a screen scaffold: the top bar, the bottom bar, and a content
 * lambda that receives the padding, each delegating to a singleton object.
 */
package com.cytador.kkbms.assistant.ui.driverSelect

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable

internal object ComposableSingletonsIndexKt {
    internal val topBar: @Composable () -> Unit = { ComposableSingletonsIndexKt1() }

    internal val bottomBar: @Composable () -> Unit = { ComposableSingletonsIndexKt2() }

    internal val content: @Composable (PaddingValues) -> Unit = { paddings -> ComposableSingletonsIndexKt3(paddings) }
}
