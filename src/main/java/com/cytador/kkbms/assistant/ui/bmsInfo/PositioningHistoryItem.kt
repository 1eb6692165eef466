/*
 * Holds one battery positioning history record with optional coordinates, plus a helper that picks
 * a display name.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo

import com.king.map.maphelper.LatLng

/**
 * 电池历史定位点信息
 */
data class PositioningHistoryItem(
    val time: Long,
    val name: String,
    val address: String,
    val id: Long,
    val soc: Int,
    val txLatLng: LatLng? = null,
    val aLatLng: LatLng? = null
) {
    companion object {
        /**
         * Returns name1, else name2, skipping null or empty values; otherwise name3, even if
         * empty.
         */
        fun orName(name1: String?, name2: String?, name3: String): String {
            return when {
                !name1.isNullOrEmpty() -> name1
                !name2.isNullOrEmpty() -> name2
                else -> name3
            }
        }
    }
}
