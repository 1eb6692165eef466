/*
 * Groups a GATT service's UUID and type with its characteristics.
 */
package com.cytador.kkbms.assistant.util

import java.util.UUID

data class GattServiceInfo(
    val uuid: UUID,
    val type: Int,
    val characteristics: List<GattCharacteristicInfo> = emptyList()
)
