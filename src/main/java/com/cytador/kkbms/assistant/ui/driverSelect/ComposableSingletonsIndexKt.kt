package com.cytador.kkbms.assistant.ui.driverSelect

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable

internal object ComposableSingletonsIndexKt {
    /**
     * Each lambda is created once with the object and reused on every composition.
     */
    internal val lambda_1: @Composable () -> Unit = { ComposableSingletonsIndexKt1() }

    internal val lambda_2: @Composable () -> Unit = { ComposableSingletonsIndexKt2() }

    internal val lambda_3: @Composable (PaddingValues) -> Unit = { paddings -> ComposableSingletonsIndexKt3(paddings) }
}
