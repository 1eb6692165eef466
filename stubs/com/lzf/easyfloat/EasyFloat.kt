// Stand-in for EasyFloat (com.lzf.easyfloat), which is not served: only the builder members and
// statics this project calls, built on Android's WindowManager (an application-overlay window per
// tag, dragged by touch, hidden while an activity of its filter list is in front).
package com.lzf.easyfloat

import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.PixelFormat
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import com.lzf.easyfloat.anim.DefaultAnimator
import com.lzf.easyfloat.enums.ShowPattern
import com.lzf.easyfloat.enums.SidePattern
import com.lzf.easyfloat.interfaces.FloatCallbacks

class EasyFloat {

    class Builder(private val context: Context) {
        private var layoutId = 0
        private var invokeView: ((View) -> Unit)? = null
        private var tag: String? = null
        private var dragEnable = true
        private var hasEditText = false
        private var gravity = Gravity.START or Gravity.TOP
        private var offsetX = 0
        private var offsetY = 0
        private var location: Pair<Int, Int>? = null
        private var widthMatch = false
        private var heightMatch = false
        private var animator: DefaultAnimator? = null
        private val filters = mutableSetOf<String>()
        private val callbacks = FloatCallbacks()

        fun setLayout(layoutId: Int, invokeView: ((View) -> Unit)? = null) = apply {
            this.layoutId = layoutId
            this.invokeView = invokeView
        }

        // ALL_TIME is the only pattern: an application overlay, shown in and outside the app.
        fun setShowPattern(showPattern: ShowPattern) = this

        // DEFAULT is the only pattern: the window stays where a drag leaves it.
        fun setSidePattern(sidePattern: SidePattern) = this

        fun setDragEnable(dragEnable: Boolean) = apply { this.dragEnable = dragEnable }

        fun hasEditText(hasEditText: Boolean) = apply { this.hasEditText = hasEditText }

        fun setTag(floatTag: String?) = apply { tag = floatTag }

        /** A location other than 0,0 places the window from the top left and wins over setGravity. */
        fun setLocation(x: Int, y: Int) = apply { location = if (x == 0 && y == 0) null else x to y }

        fun setGravity(gravity: Int, offsetX: Int = 0, offsetY: Int = 0) = apply {
            this.gravity = gravity
            this.offsetX = offsetX
            this.offsetY = offsetY
        }

        // The window is anchored by its start edge, which stays in place when its content resizes.
        fun setLayoutChangedGravity(layoutChangedGravity: Int) = this

        fun setMatchParent(widthMatch: Boolean = false, heightMatch: Boolean = false) = apply {
            this.widthMatch = widthMatch
            this.heightMatch = heightMatch
        }

        fun setFilter(vararg clazz: Class<*>) = apply { clazz.forEach { filters.add(it.name) } }

        fun setAnimator(floatAnimator: DefaultAnimator?) = apply { animator = floatAnimator }

        fun registerCallback(builder: FloatCallbacks.Builder.() -> Unit) = apply {
            callbacks.Builder().builder()
        }

        fun show() {
            val key = tag ?: DEFAULT_TAG
            if (windows.containsKey(key)) {
                callbacks.createResult?.invoke(false, "Tag exception. You need to set different EasyFloat tag.", null)
                return
            }
            val params = WindowManager.LayoutParams().apply {
                type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                format = PixelFormat.RGBA_8888
                flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                    (if (hasEditText) 0 else WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
                width = if (widthMatch) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
                height = if (heightMatch) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
                val at = location
                if (at != null) {
                    gravity = Gravity.START or Gravity.TOP
                    x = at.first
                    y = at.second
                } else {
                    gravity = this@Builder.gravity
                    x = offsetX
                    y = offsetY
                }
            }
            appContext = context.applicationContext
            val window = FloatWindow(context.applicationContext, key, params, dragEnable, filters, animator, callbacks)
            windows[key] = window
            window.create(layoutId, invokeView)
        }
    }

    companion object {
        private const val DEFAULT_TAG = "default"
        internal val windows = mutableMapOf<String, FloatWindow>()
        internal var appContext: Context? = null

        @JvmStatic
        fun getFloatView(tag: String? = null): View? = windows[tag ?: DEFAULT_TAG]?.content

        @JvmStatic
        fun isShow(tag: String? = null): Boolean = windows[tag ?: DEFAULT_TAG]?.isShowing() ?: false

        @JvmStatic
        fun show(tag: String? = null) {
            windows[tag ?: DEFAULT_TAG]?.setWanted(true)
        }

        @JvmStatic
        fun hide(tag: String? = null) {
            windows[tag ?: DEFAULT_TAG]?.setWanted(false)
        }

        @JvmStatic
        fun dismiss(tag: String? = null) {
            windows.remove(tag ?: DEFAULT_TAG)?.dismiss()
        }

        @JvmStatic
        fun clearFilters(tag: String? = null) {
            windows[tag ?: DEFAULT_TAG]?.clearFilters()
        }
    }

    /** One floating window on the WindowManager. */
    internal class FloatWindow(
        private val context: Context,
        private val tag: String,
        private val params: WindowManager.LayoutParams,
        private val dragEnable: Boolean,
        filters: Set<String>,
        private val animator: DefaultAnimator?,
        private val callbacks: FloatCallbacks,
    ) : Application.ActivityLifecycleCallbacks {
        private val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        private val drag = DragHandler()
        private val root = object : FrameLayout(context) {
            // The window sees each touch before its content, so a drag starting on a clickable
            // child still moves the window, and a touch that does not move stays a click.
            override fun onInterceptTouchEvent(ev: MotionEvent) = dragEnable && drag.handle(ev)

            override fun onTouchEvent(ev: MotionEvent): Boolean {
                if (dragEnable && ev.actionMasked != MotionEvent.ACTION_DOWN) drag.handle(ev)
                return dragEnable
            }
        }
        private val filters = filters.toMutableSet()
        var content: View? = null
        private var wanted = true
        private var filtered = false
        private var startedActivities = 0

        fun create(layoutId: Int, invokeView: ((View) -> Unit)?) {
            val view = try {
                LayoutInflater.from(context).inflate(layoutId, root, true)
                root.getChildAt(0)
            } catch (e: Exception) {
                callbacks.createResult?.invoke(false, e.message, null)
                EasyFloat.windows.remove(tag)
                return
            }
            content = view
            (context as? Application)?.registerActivityLifecycleCallbacks(this)
            windowManager.addView(root, params)
            invokeView?.invoke(view)
            callbacks.createResult?.invoke(true, null, view)
            animator?.enterAnim(root)?.start()
            apply()
        }

        fun isShowing() = root.parent != null && root.visibility == View.VISIBLE

        fun setWanted(show: Boolean) {
            wanted = show
            apply()
        }

        fun clearFilters() {
            filters.clear()
            filtered = false
            apply()
        }

        private fun apply() {
            val visible = wanted && !filtered
            val changed = (root.visibility == View.VISIBLE) != visible
            root.visibility = if (visible) View.VISIBLE else View.GONE
            val view = content ?: return
            if (changed || visible) {
                if (visible) callbacks.show?.invoke(view) else callbacks.hide?.invoke(view)
            }
        }

        fun dismiss() {
            (context as? Application)?.unregisterActivityLifecycleCallbacks(this)
            val remove = {
                if (root.parent != null) windowManager.removeViewImmediate(root)
                callbacks.dismiss?.invoke()
            }
            val exit = animator?.exitAnim(root)
            if (exit == null || root.parent == null) remove() else {
                exit.addListener(object : android.animation.AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: android.animation.Animator) { remove() }
                })
                exit.start()
            }
        }

        override fun onActivityResumed(activity: Activity) {
            filtered = activity.javaClass.name in filters
            apply()
        }

        override fun onActivityStarted(activity: Activity) { startedActivities++ }

        override fun onActivityStopped(activity: Activity) {
            startedActivities--
            // The app went to the background: ALL_TIME windows show there too.
            if (startedActivities <= 0 && filtered) {
                filtered = false
                apply()
            }
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}

        /** Moves the window with the finger. */
        private inner class DragHandler {
            private var lastX = 0f
            private var lastY = 0f
            private var dragging = false

            fun handle(event: MotionEvent): Boolean {
                val view = content ?: return false
                callbacks.touchEvent?.invoke(view, event)
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        lastX = event.rawX
                        lastY = event.rawY
                        dragging = false
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val dx = event.rawX - lastX
                        val dy = event.rawY - lastY
                        val slop = android.view.ViewConfiguration.get(context).scaledTouchSlop
                        if (!dragging && dx * dx + dy * dy < slop * slop) return false
                        dragging = true
                        val horizontal = if (params.gravity and Gravity.HORIZONTAL_GRAVITY_MASK == Gravity.END) -1 else 1
                        val vertical = if (params.gravity and Gravity.VERTICAL_GRAVITY_MASK == Gravity.BOTTOM) -1 else 1
                        params.x += horizontal * dx.toInt()
                        params.y += vertical * dy.toInt()
                        lastX = event.rawX
                        lastY = event.rawY
                        windowManager.updateViewLayout(root, params)
                        callbacks.drag?.invoke(view, event)
                        return true
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (dragging) {
                        dragging = false
                        callbacks.drag?.invoke(view, event)
                        callbacks.dragEnd?.invoke(view)
                        return true
                    }
                }
                return false
            }
        }
    }
}
