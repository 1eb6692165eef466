/*
 * Dismisses the window under util.ID when a drag is released inside EasyFloat's close range; range
 * changes during the drag are ignored.
 */
package com.cytador.kkbms.assistant.ui.EasyFloat

import com.lzf.easyfloat.EasyFloat
import com.lzf.easyfloat.interfaces.OnTouchRangeListener
import com.lzf.easyfloat.widget.BaseSwitchView

class FloatDismissTouchListener(val util: EasyFloatUtil) : OnTouchRangeListener {
    override fun touchInRange(inRange: Boolean, view: BaseSwitchView) {

    }

    override fun touchUpInRange() {
        EasyFloat.dismiss(util.ID)
    }
}
