// Stand-in for compose-floating-window's dragFloatingWindow (com.github.only52607.compose.window),
// which is not served: a drag on the modified element moves the floating window that hosts it.
package com.github.only52607.compose.window

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.pointer.pointerInput

fun Modifier.dragFloatingWindow(): Modifier = composed {
    val window = LocalFloatingWindow.current
    pointerInput(window) {
        detectDragGestures { change, dragAmount ->
            change.consume()
            window.windowParams.x += dragAmount.x.toInt()
            window.windowParams.y += dragAmount.y.toInt()
            window.update()
        }
    }
}
