/*
 * Holds one buffered RS485 exchange: its raw bytes, header type, byte count, error text and a
 * read/write property.
 */
package com.cytador.kkbms.assistant.util.ConnectCore

import unnamed.Rs485HeaderType
import unnamed.TowerBms485TtlHelper

/**
 * 接口缓存的结构
 */
data class TowerBms485BufferItem(
    var data: ByteArray? = null,//数据
    var type: Rs485HeaderType = Rs485HeaderType.RS_UNKNOWN,//数据类型
    var size: Int = 0,//数据大小
    var error: String? = null,//错误日志
    var property: String = "read"//属性
) {
    /**
     * When data is given, size is always overwritten with its length, and an RS_UNKNOWN type is
     * resolved from the bytes by TowerBms485TtlHelper; with null data, both keep the values passed
     * in.
     */
    init {
        data?.let {
            size = it.size
            if (type == Rs485HeaderType.RS_UNKNOWN) {
                type = TowerBms485TtlHelper.getRs485DataType(it)
            }
        }
    }
}
