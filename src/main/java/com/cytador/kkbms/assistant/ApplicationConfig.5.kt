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
    val excludeKV: List<String> = listOf(
    var androidId: String by KVS.AndroidIdString
    var deviceUUID: String by KVS.DeviceUUID
    var processStartTime: Long by KVS.ProcessStartTime
    var frontDeskStartTime: Long by KVS.FrontDeskStartTime
    var userMachineData: String by KVS.Default("")
    var userMachineDataLastGetTime: Long by KVS.UserMachineDataLastGetTime
    var synchronizationAllowedBackground: Boolean by KVS.SynchronizationAllowedBackground
    var lastDeviceBluetoothExistTime: Long by KVS.LastDeviceBluetoothExistTime
    var bmsDisappearIntervalTime: Long by KVS.BmsDisappearIntervalTime
    var detectUpdateAppVersion: String by KVS.DetectUpdateAppVersion
    var lastDetectedUpdateTime: Long by KVS.LastDetectedUpdateTime
    var lastAutoDetectedUpdateTime: Long by KVS.LastAutoDetectedUpdateTime
    var lastAppUpdateTime: Long by KVS.LastAppUpdateTime
    private val firstAppInstallTimeStore = KVS.FirstAppInstallTime
        get() = firstAppInstallTimeStore.getValue(this, ::firstAppInstallTime)
    var locationId: Long by KVS.LocationId
    var locationBatchId: Long by KVS.LocationBatchId
    var appVersionName: String by KVS.AppVersionName
    var appVersionCode: Long by KVS.AppVersionCode
    var isAppCrash: Boolean by KVS.IsAppCrash
    var locateInclusionSpacing: Int by KVS.LocateInclusionSpacing
    var forcedUpdateEnable: Boolean by KVS.Default(false)
        updateKeyMap[storageKey] = nowTime
}
