/*
 * Holds a descriptor's UUID and its optional raw value bytes.
 */
package com.cytador.kkbms.assistant.util

import java.util.UUID

data class GattDescriptorInfo(
    val uuid: UUID,
    val value: ByteArray? = null
)
