// Stand-in for EasyFloat's BaseSwitchView (com.lzf.easyfloat), which is not served: the close
// area that DragUtils shows while a floating window is dragged, a plain Android FrameLayout.
package com.lzf.easyfloat.widget

import android.content.Context
import android.widget.FrameLayout

open class BaseSwitchView(context: Context) : FrameLayout(context)
