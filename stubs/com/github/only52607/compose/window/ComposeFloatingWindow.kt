// Stand-in for compose-floating-window (com.github.only52607.compose.window), which is not served:
// only the members this project calls, built on Android's WindowManager. Compose content runs in
// an application-overlay window that is its own lifecycle, saved-state and view-model owner.
package com.github.only52607.compose.window

import android.content.Context
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner

val LocalFloatingWindow = compositionLocalOf<ComposeFloatingWindow> {
    error("No ComposeFloatingWindow provided")
}

class ComposeFloatingWindow(private val context: Context) :
    LifecycleOwner, SavedStateRegistryOwner, ViewModelStoreOwner {

    private val lifecycleRegistry = LifecycleRegistry(this)
    private val savedStateController = SavedStateRegistryController.create(this)
    private val store = ViewModelStore()
    private val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

    override val lifecycle: Lifecycle get() = lifecycleRegistry
    override val savedStateRegistry: SavedStateRegistry get() = savedStateController.savedStateRegistry
    override val viewModelStore: ViewModelStore get() = store

    val windowParams = WindowManager.LayoutParams().apply {
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        format = PixelFormat.TRANSLUCENT
        flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        gravity = Gravity.START or Gravity.TOP
    }

    val decorView: ViewGroup = FrameLayout(context).also {
        it.setViewTreeLifecycleOwner(this)
        it.setViewTreeSavedStateRegistryOwner(this)
        it.setViewTreeViewModelStoreOwner(this)
    }

    init {
        savedStateController.performRestore(null)
        lifecycleRegistry.currentState = Lifecycle.State.CREATED
    }

    fun setContent(content: @Composable () -> Unit) {
        decorView.removeAllViews()
        decorView.addView(ComposeView(context).apply {
            setContent {
                CompositionLocalProvider(LocalFloatingWindow provides this@ComposeFloatingWindow) {
                    content()
                }
            }
        })
    }

    fun show() {
        if (decorView.parent != null) return
        windowManager.addView(decorView, windowParams)
        lifecycleRegistry.currentState = Lifecycle.State.RESUMED
    }

    fun update() {
        if (decorView.parent == null) return
        windowManager.updateViewLayout(decorView, windowParams)
    }

    fun hide() {
        if (decorView.parent == null) return
        lifecycleRegistry.currentState = Lifecycle.State.CREATED
        windowManager.removeViewImmediate(decorView)
    }
}
