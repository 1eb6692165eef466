/*
 * Holds process-wide state: lateinit helpers in MainGlobal with isInitialized checks, top-level
 * singletons that MainEventListener.initAllService fills, AtomicBoolean start-up flags,
 * notification icon tables and constants. Reading a lateinit before it is set throws
 * UninitializedPropertyAccessException, which the isInit*OK getters let callers check first.
 * Nothing here resets the values within a process; restartApp ends the process to start clean. The
 * top-level bConfig, bSocFloatCircle and bDeviceIndexHelper getters read through to MainGlobal, so
 * they see whatever it holds now.
 */
package com.cytador.kkbms.assistant

import android.content.Intent
import android.os.Handler
import android.os.Looper

import androidx.activity.result.ActivityResultLauncher

import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.azhon.appupdate.manager.DownloadManager
import com.github.only52607.compose.window.ComposeFloatingWindow
import com.cytador.kkbms.assistant.DeviceDatabase.DeviceDatabaseHelper
import com.cytador.kkbms.assistant.ui.EasyFloat.EasyFloatUtil
import com.cytador.kkbms.assistant.util.BmsStore.DriveBindIndexHelper
import com.cytador.kkbms.assistant.util.ConnectCore.BleDataManager
import com.cytador.kkbms.assistant.util.ConnectCore.BluetoothUtil
import com.cytador.kkbms.assistant.util.ConnectCore.OnlyGetBleDeviceInfo
import com.cytador.kkbms.assistant.util.ConnectCore.Rs485BleManager
import com.cytador.kkbms.assistant.util.ConnectCore.Rs485DeviceTask
import com.cytador.kkbms.assistant.util.CrashHandler
import com.cytador.kkbms.assistant.util.Location.LocationUtil
import com.cytador.kkbms.assistant.util.SendMessage.NotificationUtil
import com.tencent.map.geolocation.TencentLocationManager
import com.tencent.mmkv.MMKV

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Its three lateinit fields are set by initAllService in this order: bConfig, bDriveIndexHelper,
 * bEasyFloat.
 */
object MainGlobal {
    //初始化UI配置参数
    lateinit var bConfig: ApplicationConfig

    /*******驱动绑定**************************/
    lateinit var bDriveIndexHelper: DriveBindIndexHelper
    /*******窗口**************************/
    lateinit var bEasyFloat: EasyFloatUtil

    /**
     * MainActivity.getResources uses this to fall back to plain resources before start-up.
     */
    val isInitConfigOK: Boolean
        get() = this::bConfig.isInitialized
    val isInitEasyFloatOK: Boolean
        get() = this::bEasyFloat.isInitialized
    val isInitDriveIndexHelperOK: Boolean
        get() = this::bDriveIndexHelper.isInitialized
}


/**
 * Set from activity.filesDir at the start of initAllService, before bContextFilesDirInitOK.
 */
var mContextFilesDir: File? = null
var mLocationClient: AMapLocationClient? = null
var mLocationOption: AMapLocationClientOption? = null
var mLocationManager: TencentLocationManager? = null
/**
 * lateinit, so reading it before initAllService throws.
 */
lateinit var bLocationHelper: LocationUtil
lateinit var bPowerDbHelper: DeviceDatabaseHelper
/**
 * Null until initAllService opens the MMKV store with ID "mmkv.default".
 */
var bKV: MMKV? = null
var mPackageName: String? = null
/**
 * Has no backing field; each read goes to MainGlobal.bConfig and throws in the same way when it is
 * not yet set.
 */
val bConfig: ApplicationConfig
    get() = MainGlobal.bConfig
/**
 * The other spellings that callers use for bKV, bConfig and bXLogInitOK; their JVM names differ
 * so that they don't clash with the getters of those.
 */
@get:JvmName("BKV") val BKV: MMKV? get() = bKV
@JvmName("getBKVOrNull") fun getBKV(): MMKV? = bKV
@get:JvmName("BConfig") val BConfig: ApplicationConfig get() = bConfig
@get:JvmName("BXLogInitOK") val BXLogInitOK: AtomicBoolean get() = bXLogInitOK
var crashHandler: CrashHandler? = null
/**
 * Built eagerly when this file's globals load, but usable only after initAllService calls its init
 * with the application and both launchers.
 */
var bBluetoothUtil: BluetoothUtil = BluetoothUtil()
// 蓝牙请求处理工具
var bBmsOnlyGetBleDeviceInfo: OnlyGetBleDeviceInfo? = null
var bBmsDeviceRequestUtil: BleDataManager? = null
// RS485间接传输信息类
var bBmsRs485Device: Rs485DeviceTask? = null
internal var bBmsRs485BleManager: Rs485BleManager? = null
// 应用内升级管理对象
var bAppUpdateManager: DownloadManager? = null
/**
 * Created on the first READ_FLOT_WIN event and reused afterwards.
 */
var bFloatingWindow: ComposeFloatingWindow? = null
/**
 * AtomicBoolean lets any thread see the latest value without locking; initAllService sets
 * bKvInitOK, bContextFilesDirInitOK, bContextIpcServiceInitOK, bContextBasicInitComplete,
 * bContextAllServiceInitComplete and bContextInitComplete.
 */
val bKvInitOK: AtomicBoolean = AtomicBoolean(false)
val bContextFilesDirInitOK: AtomicBoolean = AtomicBoolean(false)
val bContextIpcServiceInitOK: AtomicBoolean = AtomicBoolean(false)
val bContextForegroundServiceIntentInitOK: AtomicBoolean = AtomicBoolean(false)
/**
 * Declared var, so code that kept a reference to the old object would not see a replacement.
 */
var bContextBasicInitComplete: AtomicBoolean = AtomicBoolean(false)
var bContextAllServiceInitComplete: AtomicBoolean = AtomicBoolean(false)
var bContextInitComplete: AtomicBoolean = AtomicBoolean(false)
var bXLogInitOK: AtomicBoolean = AtomicBoolean(false)
/**
 * Posted work runs on the UI thread.
 */
var bHandlerDetectBms: Handler = Handler(Looper.getMainLooper())

/**
 * 102 entries: index n for 0 to 100 is the icon for n percent (soc 57 gives nic_battery_for_57),
 * and index 101 is the sync icon that SendNotificationInfo uses for any level outside 0..100.
 */
val NIC_LIST = listOf(
    R.drawable.nic_battery_for_00, R.drawable.nic_battery_for_01, R.drawable.nic_battery_for_02,
    R.drawable.nic_battery_for_03, R.drawable.nic_battery_for_04, R.drawable.nic_battery_for_05,
    R.drawable.nic_battery_for_06, R.drawable.nic_battery_for_07, R.drawable.nic_battery_for_08,
    R.drawable.nic_battery_for_09, R.drawable.nic_battery_for_10, R.drawable.nic_battery_for_11,
    R.drawable.nic_battery_for_12, R.drawable.nic_battery_for_13, R.drawable.nic_battery_for_14,
    R.drawable.nic_battery_for_15, R.drawable.nic_battery_for_16, R.drawable.nic_battery_for_17,
    R.drawable.nic_battery_for_18, R.drawable.nic_battery_for_19, R.drawable.nic_battery_for_20,
    R.drawable.nic_battery_for_21, R.drawable.nic_battery_for_22, R.drawable.nic_battery_for_23,
    R.drawable.nic_battery_for_24, R.drawable.nic_battery_for_25, R.drawable.nic_battery_for_26,
    R.drawable.nic_battery_for_27, R.drawable.nic_battery_for_28, R.drawable.nic_battery_for_29,
    R.drawable.nic_battery_for_30, R.drawable.nic_battery_for_31, R.drawable.nic_battery_for_32,
    R.drawable.nic_battery_for_33, R.drawable.nic_battery_for_34, R.drawable.nic_battery_for_35,
    R.drawable.nic_battery_for_36, R.drawable.nic_battery_for_37, R.drawable.nic_battery_for_38,
    R.drawable.nic_battery_for_39, R.drawable.nic_battery_for_40, R.drawable.nic_battery_for_41,
    R.drawable.nic_battery_for_42, R.drawable.nic_battery_for_43, R.drawable.nic_battery_for_44,
    R.drawable.nic_battery_for_45, R.drawable.nic_battery_for_46, R.drawable.nic_battery_for_47,
    R.drawable.nic_battery_for_48, R.drawable.nic_battery_for_49, R.drawable.nic_battery_for_50,
    R.drawable.nic_battery_for_51, R.drawable.nic_battery_for_52, R.drawable.nic_battery_for_53,
    R.drawable.nic_battery_for_54, R.drawable.nic_battery_for_55, R.drawable.nic_battery_for_56,
    R.drawable.nic_battery_for_57, R.drawable.nic_battery_for_58, R.drawable.nic_battery_for_59,
    R.drawable.nic_battery_for_60, R.drawable.nic_battery_for_61, R.drawable.nic_battery_for_62,
    R.drawable.nic_battery_for_63, R.drawable.nic_battery_for_64, R.drawable.nic_battery_for_65,
    R.drawable.nic_battery_for_66, R.drawable.nic_battery_for_67, R.drawable.nic_battery_for_68,
    R.drawable.nic_battery_for_69, R.drawable.nic_battery_for_70, R.drawable.nic_battery_for_71,
    R.drawable.nic_battery_for_72, R.drawable.nic_battery_for_73, R.drawable.nic_battery_for_74,
    R.drawable.nic_battery_for_75, R.drawable.nic_battery_for_76, R.drawable.nic_battery_for_77,
    R.drawable.nic_battery_for_78, R.drawable.nic_battery_for_79, R.drawable.nic_battery_for_80,
    R.drawable.nic_battery_for_81, R.drawable.nic_battery_for_82, R.drawable.nic_battery_for_83,
    R.drawable.nic_battery_for_84, R.drawable.nic_battery_for_85, R.drawable.nic_battery_for_86,
    R.drawable.nic_battery_for_87, R.drawable.nic_battery_for_88, R.drawable.nic_battery_for_89,
    R.drawable.nic_battery_for_90, R.drawable.nic_battery_for_91, R.drawable.nic_battery_for_92,
    R.drawable.nic_battery_for_93, R.drawable.nic_battery_for_94, R.drawable.nic_battery_for_95,
    R.drawable.nic_battery_for_96, R.drawable.nic_battery_for_97, R.drawable.nic_battery_for_98,
    R.drawable.nic_battery_for_99, R.drawable.nic_battery_for_100, R.drawable.nic_battery_sync
)
/**
 * Same layout as NIC_LIST, so one index yields a matching small and large icon.
 */
val FIC_LIST = listOf(
    R.drawable.fic_battery_for_00, R.drawable.fic_battery_for_01, R.drawable.fic_battery_for_02,
    R.drawable.fic_battery_for_03, R.drawable.fic_battery_for_04, R.drawable.fic_battery_for_05,
    R.drawable.fic_battery_for_06, R.drawable.fic_battery_for_07, R.drawable.fic_battery_for_08,
    R.drawable.fic_battery_for_09, R.drawable.fic_battery_for_10, R.drawable.fic_battery_for_11,
    R.drawable.fic_battery_for_12, R.drawable.fic_battery_for_13, R.drawable.fic_battery_for_14,
    R.drawable.fic_battery_for_15, R.drawable.fic_battery_for_16, R.drawable.fic_battery_for_17,
    R.drawable.fic_battery_for_18, R.drawable.fic_battery_for_19, R.drawable.fic_battery_for_20,
    R.drawable.fic_battery_for_21, R.drawable.fic_battery_for_22, R.drawable.fic_battery_for_23,
    R.drawable.fic_battery_for_24, R.drawable.fic_battery_for_25, R.drawable.fic_battery_for_26,
    R.drawable.fic_battery_for_27, R.drawable.fic_battery_for_28, R.drawable.fic_battery_for_29,
    R.drawable.fic_battery_for_30, R.drawable.fic_battery_for_31, R.drawable.fic_battery_for_32,
    R.drawable.fic_battery_for_33, R.drawable.fic_battery_for_34, R.drawable.fic_battery_for_35,
    R.drawable.fic_battery_for_36, R.drawable.fic_battery_for_37, R.drawable.fic_battery_for_38,
    R.drawable.fic_battery_for_39, R.drawable.fic_battery_for_40, R.drawable.fic_battery_for_41,
    R.drawable.fic_battery_for_42, R.drawable.fic_battery_for_43, R.drawable.fic_battery_for_44,
    R.drawable.fic_battery_for_45, R.drawable.fic_battery_for_46, R.drawable.fic_battery_for_47,
    R.drawable.fic_battery_for_48, R.drawable.fic_battery_for_49, R.drawable.fic_battery_for_50,
    R.drawable.fic_battery_for_51, R.drawable.fic_battery_for_52, R.drawable.fic_battery_for_53,
    R.drawable.fic_battery_for_54, R.drawable.fic_battery_for_55, R.drawable.fic_battery_for_56,
    R.drawable.fic_battery_for_57, R.drawable.fic_battery_for_58, R.drawable.fic_battery_for_59,
    R.drawable.fic_battery_for_60, R.drawable.fic_battery_for_61, R.drawable.fic_battery_for_62,
    R.drawable.fic_battery_for_63, R.drawable.fic_battery_for_64, R.drawable.fic_battery_for_65,
    R.drawable.fic_battery_for_66, R.drawable.fic_battery_for_67, R.drawable.fic_battery_for_68,
    R.drawable.fic_battery_for_69, R.drawable.fic_battery_for_70, R.drawable.fic_battery_for_71,
    R.drawable.fic_battery_for_72, R.drawable.fic_battery_for_73, R.drawable.fic_battery_for_74,
    R.drawable.fic_battery_for_75, R.drawable.fic_battery_for_76, R.drawable.fic_battery_for_77,
    R.drawable.fic_battery_for_78, R.drawable.fic_battery_for_79, R.drawable.fic_battery_for_80,
    R.drawable.fic_battery_for_81, R.drawable.fic_battery_for_82, R.drawable.fic_battery_for_83,
    R.drawable.fic_battery_for_84, R.drawable.fic_battery_for_85, R.drawable.fic_battery_for_86,
    R.drawable.fic_battery_for_87, R.drawable.fic_battery_for_88, R.drawable.fic_battery_for_89,
    R.drawable.fic_battery_for_90, R.drawable.fic_battery_for_91, R.drawable.fic_battery_for_92,
    R.drawable.fic_battery_for_93, R.drawable.fic_battery_for_94, R.drawable.fic_battery_for_95,
    R.drawable.fic_battery_for_96, R.drawable.fic_battery_for_97, R.drawable.fic_battery_for_98,
    R.drawable.fic_battery_for_99, R.drawable.fic_battery_for_100, R.drawable.fic_battery_sync
)

// 提前声明二维码扫描Launcher
var qrCodeLauncher: ActivityResultLauncher<Intent>? = null
// 前台操作为前台通知服务的消息
const val FRONT_CHANNEL_NAME = "实时电量状态同步(保活)"
/**
 * Used as the notification channel's ID alongside FRONT_CHANNEL_NAME.
 */
const val FRONT_CHANNEL_ID = "为保证数据实时同步，请勿关闭此通知"
/**
 * ID of the foreground notification.
 */
const val FRONT_NOTIFY_ID = 5003
// 通知栏操作信息
const val ACTION_START = "START"
/**
 * The intent actions that ACTION_START belongs to; initAllService sends ACTION_START to
 * ForegroundService.
 */
const val ACTION_STOP = "STOP"
const val ACTION_RESTART = "RESTART"
const val ACTION_STOP_ALARM = "STOP_ALARM"
/**
 * Reading it before initAllService throws, since it delegates to the lateinit
 * MainGlobal.bEasyFloat.
 */
val bSocFloatCircle: EasyFloatUtil
    get() = MainGlobal.bEasyFloat
/**
 * Forwards each read to MainGlobal.bDriveIndexHelper.
 */
val bDeviceIndexHelper: DriveBindIndexHelper
    get() = MainGlobal.bDriveIndexHelper
const val ACTION_UPDATE_NOTIFICATION = "UPDATE_NOTIFICATION"
const val EXTRA_UPDATE_NOTIFICATION = "EXTRA_UPDATE_NOTIFICATION"
var mNotificationUtil: NotificationUtil? = null
const val PRIMARY_CONSTANT: String = "e7f6d241"
const val SECONDARY_CONSTANT: String = "8601"
var mContextStoreFilesDir: File? = null
val bContextStoreFilesDirInitOK: AtomicBoolean = AtomicBoolean(false)

// 时间毫秒数定义
const val MINUTE = 60 * 1000L // 1分钟
/**
 * The 1000L literal makes all of these Long: HOUR is 3 600 000, DAY 86 400 000 and WEEK 604 800
 * 000, and MONTH is 2 592 000 000, which would not fit in an Int.
 */
const val HOUR = 60 * MINUTE // 1小时
const val DAY = 24 * HOUR // 1天
const val WEEK = 7 * DAY // 1周
const val MONTH = 30 * DAY // 1个月 30 天
