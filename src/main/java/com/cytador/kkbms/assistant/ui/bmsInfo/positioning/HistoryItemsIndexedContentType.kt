/*
 * Gives a list item a content type by index. It reads items[index], so an out-of-range index
 * throws, and otherwise it always returns null.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo.positioning

import com.cytador.kkbms.assistant.DeviceDatabase.t_LocationEvent

class HistoryItemsIndexedContentType(
    private val items: List<t_LocationEvent>
) : (Int) -> Any? {
    // 默认内容类型：访问条目后返回 null
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
