// Stand-in for EasyFloat's OnTouchRangeListener (com.lzf.easyfloat), which is not served: the two
// members this project implements, called by DragUtils.registerDragClose.
package com.lzf.easyfloat.interfaces

import com.lzf.easyfloat.widget.BaseSwitchView

interface OnTouchRangeListener {
    /** Called on each move of a drag: whether the finger is inside the close area. */
    fun touchInRange(inRange: Boolean, view: BaseSwitchView)

    /** Called when a drag ends inside the close area. */
    fun touchUpInRange()
}
