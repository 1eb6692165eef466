/*
 * Describes one BLE notify characteristic. The constructor derives a lookup key, a display name
 * and an ignore flag from the notify UUID using the companion tables. Each instance also tracks
 * the last received payload and the time of the last heartbeat. Callers pass each received payload
 * to isUpdate, which compares it with lastData and, when it differs, resets the heartbeat clock
 * and returns the elapsed interval. The key and name tables are parallel arrays matched by index,
 * so both must keep the same length and order.
 */
package com.cytador.kkbms.assistant.util.TowerBms

import android.bluetooth.BluetoothGattCharacteristic

/**
 * 通知接口的特征值及其缓存状态
 */
data class chDeviceBelinked(
    //激活服务UUID 16
    val uuidService: String = "00008900-0000-1000-8000-00805f9b34fb",
    //激活通知UUID 16
    val uuidNotify: String,
    //通知列表关键字
    val key: String = interfaceUuidKey(uuidNotify) ?: uuidService,
    //服务特征值
    val gatt: BluetoothGattCharacteristic,
    //接口名称
    val flagName: String = interfaceName(uuidNotify),
    //是否忽略接口
    val isIgnore: Boolean = isIgnoredInterface(uuidNotify),
) {
    //上次心跳间隔时间
    var lastHeartbeatTime: Long = System.currentTimeMillis()
    //错开接收时间
    private var staggered_time: Long = 0

    //根据关键字中的两位编号计算错开时间
    private fun staggeredTime(repeat: Long): Long {
        if (staggered_time <= 0) {
            // Reads the two digits after 89 in the key, so key 00008903- with repeat 200 gives 3 *
            // 200 = 600. A key with 00 there gives 0, which the check above treats as not yet
            // computed, so the regex runs again on every call.
            Regex("""0+89(\d{2})-?""").find(key)?.let {
                staggered_time = it.groupValues[1].toLong() * repeat
            }
        }
        return staggered_time
    }

    //上次缓存数据
    var lastData: ByteArray = byteArrayOf()

    //休眠时间 毫秒
    private var sleep_time: Long = 600

    //距离上次心跳时间
    fun DiffHeartbeatTime(): Long {
        return System.currentTimeMillis() - lastHeartbeatTime
    }

    //心跳更新并返回间隔时间
    fun DiffHeartbeatTimeAndUpdate(): Long {
        val heartbeatTime: Long = System.currentTimeMillis()
        val diff = heartbeatTime - lastHeartbeatTime
        lastHeartbeatTime = heartbeatTime
        return diff
    }

    /**
     * **接口接收数据**
     * @param data 数据
     * @return Long 心跳更新并返回间隔时间 如果已经更新忽略返回-1
     */
    fun isUpdate(data: ByteArray): Long {
        // Only compares with lastData and never assigns it, so the caller must store the payload
        // itself. Identical content returns -1 and leaves lastHeartbeatTime unchanged.
        return if (data.contentEquals(lastData)) {
            -1
        } else {
            DiffHeartbeatTimeAndUpdate()
        }
    }


    companion object {
        /**
         * **接口表**
         * ---
         * *判定顺序*
         * 00008900 -> 00008901 -> 00008902 -> 00008903 -> 00008904 -> 00008905 -> 00008906 -> 00008907 -> 00008908 -> 00008909 -> 00008910
         */
        val flagQueryKeyList = arrayOf(
            "00008900-",
            "00008901-",
            "00008902-",
            "00008903-",
            "00008904-",
            "00008905-",
            "00008906-",
            "00008907-",
            "00008908-",
            "00008909-",
            "00008910-"
        )
        /**
         * **接口名称**
         */
        val flagQueryDataList = arrayOf(
            "父级UUID",
            "鉴权接口",
            "电量信息",
            "电池组电量1",
            "电池组电量2",
            "错误列表1",
            "错误列表2",
            "预留标志位",
            "均衡列表",
            "附加信息位",
            "预留标志位2"
        )

        /**
         * 查找通知接口UUID对应的 [flagQueryKeyList] 接口关键字
         * @param flagUuid String 接口服务UUID
         * @return 匹配到的 [flagQueryKeyList] 接口关键字，无匹配返回null
         */
        fun interfaceUuidKey(flagUuid: String): String? {
            return if (flagUuid.length < 9)
                null
            else {
                // Indexes the key table with the name table's indices, which works because both
                // hold 11 entries. The first key found anywhere in the UUID wins, so
                // 00008905-0000-1000-8000-00805f9b34fb returns 00008905-.
                flagQueryDataList.indices.forEach { index ->
                    if (flagUuid.contains(flagQueryKeyList[index]))
                        return flagQueryKeyList[index]
                }

                null
            }
        }

        /**
         * 得到接口服务名称
         * @param flagUuid String 通知接口服务UUID
         */
        fun interfaceName(flagUuid: String): String {
            return interfaceUuidKey(flagUuid).let { flagStr ->
                if (flagStr.isNullOrEmpty()) {
                    "未知接口"
                } else {
                    // The key returned above is itself a table entry, so this finds its own index
                    // and returns the name at the same position; for example, 00008902- gives
                    // 电量信息.
                    flagQueryDataList.indices.forEach { index ->
                        if (flagStr.contains(flagQueryKeyList[index]))
                            return flagQueryDataList[index]
                    }
                    "未知接口"
                }
            }
        }

        /**
         * **是否为忽略接口**
         *
         * ---
         * 忽略 00008900、00008901、00008907、00008910 及未知接口
         * @param flagUuid String 通知接口服务UUID
         * @return Boolean true-忽略 false-不忽略
         */
        fun isIgnoredInterface(flagUuid: String): Boolean {
            return interfaceUuidKey(flagUuid).let { flagStr ->
                if (flagStr.isNullOrEmpty())
                    true
                else {
                    // Entries 0, 1, 7 and 10 are the keys 00008900-, 00008901-, 00008907- and
                    // 00008910-; every other known key is not ignored.
                    when (flagStr) {
                        flagQueryKeyList[0] -> true
                        flagQueryKeyList[1] -> true
                        flagQueryKeyList[7] -> true
                        flagQueryKeyList[10] -> true
                        else -> false
                    }
                }
            }
        }
    }

}
