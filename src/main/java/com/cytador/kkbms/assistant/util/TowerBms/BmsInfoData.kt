/*
 * Holds a mutable snapshot of one BMS device: its identity, refresh times, battery readings and
 * two parallel GATT key and value lists. empty() builds a blank placeholder, and clone() builds a
 * snapshot from a BmsInfoMainConfig. isValid() decides whether a snapshot carries enough data to
 * use. replace() overwrites one instance in place from another, and toJson() serializes it with
 * Gson.
 */
package com.cytador.kkbms.assistant.util.TowerBms

import com.google.gson.Gson
import com.cytador.kkbms.assistant.BmsInfoForStatusData
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.Config
import com.cytador.kkbms.assistant.ipcChannel.STATE_CODE_BMS_DEVICE

data class BmsInfoData(
    var deviceSN: String,
    var macAddress: String,
    var QRCode: String,
    var towerSnItem: TowerSnItem?,
    var bluetoothRssi: Int?,
    var BT8908RefreshTime: Long,
    var BT89056RefreshTime: Long,
    var BT8902RefreshTime: Long,
    var BT89034RefreshTime: Long,
    var BT8909RefreshTime: Long,
    var batteryStatus: ChBatteryData,
    var battery8909Status: BmsStoreHelper.Battery8909Data,
    //电池电压
    var batteryVoltageList: List<Int>,
    //电池均衡开关状态
    var batteryQquilibriumItemList: List<Int>,
    //电池异常反馈
    var batteryExceptionList: List<String>,
    var BmsBtDisconnectNormal: Boolean,
    //BMS设备工作状态
    var deviceStatusCode: STATE_CODE_BMS_DEVICE,
    var batteryStatusCard: BmsInfoForStatusData,
    var updateTime: Long = 0,
    var gattListKey: MutableList<String>,
    var gattListValue: MutableList<String>
) {

    companion object {
        /**
         * Uses blank strings and zero times, so the result always fails isValid() because deviceSN
         * is empty.
         */
        fun empty(): BmsInfoData {
            return BmsInfoData(
                "",
                "",
                "",
                null,
                null,
                0L,
                0L,
                0L,
                0L,
                0L,
                ChBatteryData(),
                BmsStoreHelper.ParseBattery8909Data(),
                mutableListOf(),
                mutableListOf(),
                mutableListOf(),
                false,
                STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_CODE_READY,
                BmsInfoForStatusData.empty(),
                0,
                mutableListOf(),
                mutableListOf()

            )
        }

        /**
         * Reads the refresh times and disconnect flag through get() and copies the three lists
         * with toList(). The GATT lists come from the shared Config.gattListValue map rather than
         * from bms, and keys and values are split into two lists that are matched only by
         * position. The status card comes from BmsInfoForStatusData.clone_2(), which takes nothing
         * from bms.
         */
        fun clone(bms: BmsInfoMainConfig): BmsInfoData {
            return BmsInfoData(
                bms.deviceSN,
                bms.macAddress,
                bms.qRCode,
                if (bms.towerSnItem != null) {
                    // With no tower item on bms, one is built from deviceSN instead, so this field
                    // is never null after clone().
                    TowerSnItem(bms.towerSnItem!!)
                } else {
                    TowerSnItem(bms.deviceSN)
                },
                bms.bluetoothRssi,
                bms.BT8908RefreshTime.get(),
                bms.BT89056RefreshTime.get(),
                bms.BT8902RefreshTime.get(),
                bms.BT89034RefreshTime.get(),
                bms.BT8909RefreshTime.get(),
                ChBatteryData(bms.batteryStatus),
                BmsStoreHelper.Battery8909Data(bms.battery8909Status),
                bms.batteryVoltageList.toList(),
                bms.batteryQquilibriumItemList.toList(),
                bms.batteryExceptionList.toList(),
                bms.bmsBtDisconnectNormal.get(),
                bms.deviceStatusCode,
                BmsInfoForStatusData.clone_2(),
                bms.bTRefreshTime[1],
                Config.gattListValue.keys.toMutableList(),
                Config.gattListValue.values.toMutableList()
            )
        }
    }

    //检查是否是有效数据
    fun isValid(): Boolean {
        // Needs SN and MAC, at least one voltage, and soc above 1 (soc 1 fails, soc 2 passes). It
        // also needs a nonzero time in the 8909/8902 pair and one in the 8934/8956/8908 group.
        return (deviceSN.isNotEmpty() && macAddress.isNotEmpty())
                && (batteryVoltageList.isNotEmpty() && batteryStatus.soc > 1u)
                && (BT8909RefreshTime + BT8902RefreshTime > 0)
                && (BT89034RefreshTime + BT89056RefreshTime + BT8908RefreshTime > 0)

    }

    /**
     * Copies references, not contents, so both instances share the same status objects and lists
     * afterwards.
     */
    fun replace(data: BmsInfoData) {
        deviceSN = data.deviceSN
        macAddress = data.macAddress
        QRCode = data.QRCode
        towerSnItem = data.towerSnItem
        bluetoothRssi = data.bluetoothRssi
        BT8908RefreshTime = data.BT8908RefreshTime
        BT89056RefreshTime = data.BT89056RefreshTime
        BT8902RefreshTime = data.BT8902RefreshTime
        BT89034RefreshTime = data.BT89034RefreshTime
        BT8909RefreshTime = data.BT8909RefreshTime
        batteryStatus = data.batteryStatus
        battery8909Status = data.battery8909Status
        batteryVoltageList = data.batteryVoltageList
        batteryQquilibriumItemList = data.batteryQquilibriumItemList
        batteryExceptionList = data.batteryExceptionList
        BmsBtDisconnectNormal = data.BmsBtDisconnectNormal
        deviceStatusCode = data.deviceStatusCode
        batteryStatusCard = data.batteryStatusCard
        updateTime = data.updateTime
        gattListKey = data.gattListKey
        gattListValue = data.gattListValue

    }


    fun toJson(): String? {
        return try {
            // Any exception thrown while serializing is swallowed, and the caller gets null.
            Gson().toJson(this)
        } catch (e: Exception) {
            null
        }
    }

}
