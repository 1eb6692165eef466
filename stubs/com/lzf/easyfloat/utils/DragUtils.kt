// Stand-in for EasyFloat's DragUtils (com.lzf.easyfloat), which is not served: only
// registerDragClose, built on Android's WindowManager. While a floating window is dragged, a close
// area (the bottom sixth of the screen) is shown; letting go inside it calls touchUpInRange.
package com.lzf.easyfloat.utils

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.lzf.easyfloat.EasyFloat
import com.lzf.easyfloat.enums.ShowPattern
import com.lzf.easyfloat.interfaces.OnTouchRangeListener
import com.lzf.easyfloat.widget.BaseSwitchView

object DragUtils {
    private var closeView: BaseSwitchView? = null

    fun registerDragClose(
        event: MotionEvent,
        listener: OnTouchRangeListener?,
        showPattern: ShowPattern = ShowPattern.ALL_TIME,
    ) {
        val context = EasyFloat.appContext ?: return
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val height = context.resources.displayMetrics.heightPixels
        val areaHeight = height / 6
        val inRange = event.rawY >= height - areaHeight
        when (event.actionMasked) {
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                closeView?.let { if (it.parent != null) windowManager.removeViewImmediate(it) }
                closeView = null
                if (inRange && event.actionMasked == MotionEvent.ACTION_UP) listener?.touchUpInRange()
            }
            else -> {
                val view = closeView ?: BaseSwitchView(context).also { view ->
                    view.addView(TextView(context).apply {
                        text = "×"
                        textSize = 28f
                        setTextColor(Color.WHITE)
                        gravity = Gravity.CENTER
                    })
                    windowManager.addView(view, WindowManager.LayoutParams().apply {
                        type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        format = PixelFormat.RGBA_8888
                        flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        width = ViewGroup.LayoutParams.MATCH_PARENT
                        this.height = areaHeight
                        gravity = Gravity.BOTTOM
                    })
                    closeView = view
                }
                view.setBackgroundColor(if (inRange) 0xCCE53935.toInt() else 0x88000000.toInt())
                listener?.touchInRange(inRange, view)
            }
        }
    }
}
