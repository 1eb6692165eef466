/*
 * Turns a key function that takes an index and an event into one that takes only the index, by
 * looking up items[index]. An out-of-range index throws.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo.positioning

import com.cytador.kkbms.assistant.DeviceDatabase.t_LocationEvent

class HistoryItemsIndexedKey(
    private val key: (Int, t_LocationEvent) -> Any,
    private val items: List<t_LocationEvent>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
