/*
 * Holds the immutable data for one accordion card entry; the data class derives equality and copy
 * from all eleven constructor fields.
 */
package com.cytador.kkbms.assistant.ui.element

data class AccordionElevatedCardItemType(
    val name: String,
    val description: String,
    val showDescription: String? = null,
    val tag: List<String> = emptyList(),
    val id: Int = 0,
    val hide: Boolean = false,
    val serviceUUID: String = "",
    val bindData1: Any? = null,
    val bindData2: Any? = null,
    val isTipStyle: Boolean = false,
    val isDefaultChecked: Boolean = false,
) {
    /**
     * Recomputed on every read; the match is exact and case-sensitive, so a tag such as "Write"
     * yields false.
     */
    val isWrite: Boolean get() {
        return tag.contains("write") || tag.contains("signed write") || tag.contains("write no response")
    }
}
