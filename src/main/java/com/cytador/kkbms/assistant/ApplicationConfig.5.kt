package com.cytador.kkbms.assistant

import android.os.SystemClock
import com.elvishew.xlog.XLog
import com.cytador.kkbms.assistant.ipcChannel.IpcMain
import com.cytador.kkbms.assistant.ipcChannel.LiveEvent
import com.cytador.kkbms.assistant.util.ConnectCore.isTargetDeviceNearby
import com.cytador.kkbms.assistant.util.Shake
import com.cytador.kkbms.assistant.util.XLOG_ReadyTickSendLog
import com.cytador.kkbms.assistant.util.macMask
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.reflect.KProperty
import org.example.UserMachineItemEx

// This file shows one part of the ApplicationConfig class. This part holds the accessors for
// the stored settings, the cached user machine, the device heartbeat logic and the key update
// notifications. It uses these members, declared in other parts of the class:
// val macAddress: String
// class Debug
// class Position
class ApplicationConfig {
    //设备心跳时间快照
    var lastDeviceBluetoothExistTimeTemp = AtomicLong(0)

    val excludeKV: List<String> = listOf(
        "LatLng.outside",
        "deviceState",
        "userDeviceCycle",
        "userDeviceSN",
        "AndroidId",
        "User.loginUserJson",
        "position"
    )
    var androidId: String by KVS.AndroidIdString
    var deviceUUID: String by KVS.DeviceUUID
    var processStartTime: Long by KVS.ProcessStartTime
    var frontDeskStartTime: Long by KVS.FrontDeskStartTime
    val processStartDuration: Long
        get() = SystemClock.elapsedRealtime() - processStartTime
    val frontDeskStartDuration: Long
        get() = SystemClock.elapsedRealtime() - processStartTime
    var userMachineData: String by KVS.Default("")
    var userMachineDataLastGetTime: Long by KVS.UserMachineDataLastGetTime

    // 缓存的 userMachine，为空时从 userMachineData 解析
    private var ___userMachine: UserMachineItemEx? = null
    var userMachine: UserMachineItemEx?
        get() {
            ___userMachine?.let {
                return it
            }
            // A parse failure yields null and leaves the cache empty, so the next read parses
            // userMachineData again.
            return runCatching {
                if (userMachineData.isEmpty()) return@runCatching null
                val item = UserMachineItemEx.fromJSON(userMachineData)
                ___userMachine = item
                item
            }.getOrNull()
        }
        set(value) {
            //新数据不存在,则无需进一步赋值
            if (value == null) return
            // A null or unserializable value leaves both the stored JSON and the cache untouched;
            // the cache is set only after the JSON is stored, so both always describe the same
            // item.
            val newData = UserMachineItemEx.toJSON(value) ?: return
            userMachineData = newData
            ___userMachine = value
        }

    var synchronizationAllowedBackground: Boolean by KVS.SynchronizationAllowedBackground

    //App进程启动之后最后一次收到目标Mac心跳的事件
    var lastDeviceBluetoothExistTime: Long by KVS.LastDeviceBluetoothExistTime
    var bmsDisappearIntervalTime: Long by KVS.BmsDisappearIntervalTime
    var position: Position = Position()
    // 检测到新版App时的版本
    var detectUpdateAppVersion: String by KVS.DetectUpdateAppVersion

    var lastDetectedUpdateTime: Long by KVS.LastDetectedUpdateTime
    var lastAutoDetectedUpdateTime: Long by KVS.LastAutoDetectedUpdateTime
    var lastAppUpdateTime: Long by KVS.LastAppUpdateTime

    // 只读取存储的值，赋值被忽略
    private val firstAppInstallTimeStore = KVS.FirstAppInstallTime
    /**
     * Reads go straight to the stored value and any assignment is discarded.
     */
    var firstAppInstallTime: Long
        get() = firstAppInstallTimeStore.getValue(this, ::firstAppInstallTime)
        set(_) {}
    var locationId: Long by KVS.LocationId
    var locationBatchId: Long by KVS.LocationBatchId
    var appVersionName: String by KVS.AppVersionName
    var appVersionCode: Long by KVS.AppVersionCode
    var _debug = Debug()
    var isAppCrash: Boolean by KVS.IsAppCrash
    var locateInclusionSpacing: Int by KVS.LocateInclusionSpacing
    val appRunTime: Long
        get() {
            // Reads the raw "processStartTime" key through BKV, which must already be non-null
            // here.
            return SystemClock.elapsedRealtime() - BKV!!.decodeLong("processStartTime")
        }
    var forcedUpdateEnable: Boolean by KVS.Default(false)

    private val updateKeyMap = ConcurrentHashMap<String, Long>()
    private val updateKeySuccessMap = ConcurrentHashMap<String, Long>()
    private val updateKeyEventListenerslist = ConcurrentHashMap<String, MutableList<(String, Any, Any, String?, String) -> Unit>>()
    private val updateKeyUpEventListenerslist = ConcurrentHashMap<String, MutableList<(String, String?, String) -> Unit>>()
    fun updateKV(property: KProperty<*>, oldValue: Any, newValue: Any, keyName: String? = null) {
        // With a keyName the stored key is prefixed, e.g. keyName "Debug" and property "level"
        // give "Debug.level"; without one the bare property name is used.
        val property1 = if (keyName.isNullOrEmpty()) property.name else keyName + "." + property.name
        val nowTime = System.currentTimeMillis()
        // The attempt time is recorded on every call, while updateKeySuccessMap is only stamped
        // after a differing value has been written.
        updateKeyMap[property1] = nowTime
        try {
            // Equal values skip the write, both listener lists and the log, so re-assigning the
            // same value fires no notification.
            if (oldValue != newValue) {
                // Types without a dedicated encode overload are stored as their toString() text.
                when (newValue) {
                    is String -> BKV!!.encode(property1, newValue)
                    is Int -> BKV!!.encode(property1, newValue)
                    is Long -> BKV!!.encode(property1, newValue)
                    is Boolean -> BKV!!.encode(property1, newValue)
                    is Float -> BKV!!.encode(property1, newValue)
                    is Double -> BKV!!.encode(property1, newValue)
                    is ByteArray -> BKV!!.encode(property1, newValue)
                    else -> BKV!!.encode(property1, newValue.toString())
                }
                updateKeySuccessMap[property1] = nowTime
                updateKeyEventListenerslist.forEach { (_, lis) ->
                    lis.forEach {
                        try {
                            it(property1, oldValue, newValue, keyName, property.name)
                        } catch (e: Exception) {
                            // For excluded keys the exception is logged without the old and new
                            // values.
                            if (excludeKV.contains(property1)) {
                                //少打印
                                XLOG_ReadyTickSendLog("[updateKV @updateKeyEventListener]", e)
                                return
                            } else {
                                XLOG_ReadyTickSendLog(
                                    "[updateKV @updateKeyEventListener]" +
                                            "    property: $property1 " +
                                            "oldValue: $oldValue " +
                                            "newValue: $newValue", e
                                )
                            }
                        }
                    }
                }
                updateKeyUpEventListenerslist.forEach { (_, lis) ->
                    lis.forEach {
                        try {
                            it(property1, keyName, property.name)
                        } catch (e: Exception) {
                            if (excludeKV.contains(property1)) {
                                //少打印
                                XLOG_ReadyTickSendLog("[updateKV @updateKeyEventListener]", e)
                            } else {
                                XLOG_ReadyTickSendLog(
                                    "[updateKV @updateKeyUpEventListenerslist]" +
                                            "    property: $property1 ", e
                                )
                            }
                        }
                    }
                }
                //排除记record
                if (!excludeKV.contains(property1)) {
                    // Keys containing SNname or MacAddress in any case have both values passed
                    // through macMask before logging.
                    if (Regex("SNname|MacAddress", RegexOption.IGNORE_CASE).containsMatchIn(property1)) {
                        // Only logged once XLog is ready and more than 5000 ms have passed since
                        // the stored processStartTime.
                        if (BXLogInitOK.get() && appRunTime > 5 * 1000) XLog.i(
                            "updateKV %s",
                            "property: $property1 oldValue: ${macMask(oldValue.toString())} newValue: ${macMask(newValue.toString())}"
                        )
                    } else if (BXLogInitOK.get() && appRunTime > 5 * 1000) XLog.i(
                        "updateKV %s",
                        "property: $property1 oldValue: $oldValue newValue: $newValue"
                    )
                }
            }
        } catch (e: Exception) {
            // Failures on excluded keys are not logged at all.
            if (!excludeKV.contains(property1)) {
                XLOG_ReadyTickSendLog(
                    "updateKV property: ${property1} oldValue: ${oldValue} newValue: ${newValue}",
                    e
                )
            }
        }
    }

    fun sendSignalGone() {
        // Persists the in-memory heartbeat snapshot, so the stored time is the last detection
        // rather than the moment loss was noticed.
        lastDeviceBluetoothExistTime = lastDeviceBluetoothExistTimeTemp.get()
        if (BXLogInitOK.get()) {
            XLog.i("sendDeviceHeartbeat %s", "设备心跳丢失")
        }
        IpcMain.appCommand.startPositioning()
        // The label is "name (SN)" when a name is set, otherwise the SN alone; the last argument
        // is the gap, e.g. now 10000 and snapshot 4000 give 6000 ms.
        LiveEvent.sendDeviceHeartbeatEvent(
            macAddress,
            if (BmsInfoMainConfig.userDeviceName.isNotEmpty()) "${BmsInfoMainConfig.userDeviceName} (${BmsInfoMainConfig.deviceSN})" else BmsInfoMainConfig.deviceSN,
            lastDeviceBluetoothExistTimeTemp.get(),
            System.currentTimeMillis() - lastDeviceBluetoothExistTimeTemp.get()
        )
    }

    // 心跳消抖，超过消失间隔仍未检测到目标设备时发送信号丢失
    fun sendDeviceHeartbeat() {
        // Captured once so the snapshot written in the lambda is this call's time.
        val checkTime = System.currentTimeMillis()
        // A true result from the 1200 ms (500 + 700) window ends the call before the repeat check
        // is scheduled.
        if (Shake.isset("sendDeviceHeartbeat", 500 + 700) {
                lastDeviceBluetoothExistTimeTemp.set(checkTime)
            }) {
            return
        }
        // Scheduled 3000 ms earlier than the disappear interval, e.g. 10000 gives 7000.
        Shake.setRep(
            "lastDeviceBluetoothExistTime::",
            bmsDisappearIntervalTime - 3000
        ) {
            // Only a negative result reports signal loss; a nearby device leaves the stored
            // heartbeat unchanged.
            isTargetDeviceNearby(macAddress) { near ->
                if (!near) {
                    sendSignalGone()
                }
            }
        }
    }

}
