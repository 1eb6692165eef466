/*
 * Holds fixed composable lambdas, each created once and shared: one renders the card sample, and
 * seven take a ColumnScope receiver and emit nothing.
 */
package com.peldetro.lumo.multiplatform.ui.components.card

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Suppress("unused", "ktlint")
internal object `ComposableSingletons$CardKt` {
    /**
     * Has no receiver, so it fits any slot that takes plain composable content; it only calls
     * CardComponentSample.
     */
    internal val lambda_1: @Composable () -> Unit =
        @Composable {
            CardComponentSample()
        }

    /**
     * Empty column content. Each use gets the same stored instance.
     */
    internal val lambda_2: @Composable ColumnScope.() -> Unit =
        @Composable {
        }

    internal val lambda_3: @Composable ColumnScope.() -> Unit =
        @Composable {
        }

    internal val lambda_4: @Composable ColumnScope.() -> Unit =
        @Composable {
        }

    internal val lambda_5: @Composable ColumnScope.() -> Unit =
        @Composable {
        }

    internal val lambda_6: @Composable ColumnScope.() -> Unit =
        @Composable {
        }

    internal val lambda_7: @Composable ColumnScope.() -> Unit =
        @Composable {
        }

    internal val lambda_8: @Composable ColumnScope.() -> Unit =
        @Composable {
        }
}
