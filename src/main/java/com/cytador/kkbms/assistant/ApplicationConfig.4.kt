/*
 * Keeps the app's persisted settings as Kotlin properties, each delegated to a datastore item that
 * receives the store name "AppConfig", the shared global_app_context, a storage key and a default
 * value. Reading or assigning a property goes through its delegate, so callers use plain property
 * syntax while the delegate handles storage. Every property uses the same store name, so each key
 * string must stay unique within the class. Defaults are either literals or BuildConfig fields
 * fixed at build time.
 */
package com.cytador.kkbms.assistant

import java.util.concurrent.atomic.AtomicLong

/**
 * The private constructor means only code inside this class can call ApplicationConfig().
 */
class ApplicationConfig private constructor() {

    var capacityModel: Int by IntDatastoreItem("AppConfig", global_app_context, "capacityModel", 100000)

    var deviceSN: String by StringDatastoreItem("AppConfig", global_app_context, "deviceSN", "123456789")

    /**
     * The default comes from BuildConfig.DATABASE_HELPER_VERSION, so an entry that was never
     * written reports the version the app was built with.
     */
    var DATABASE_HELPER_VERSION: Int by IntDatastoreItem("AppConfig", global_app_context, "DATABASE_HELPER_VERSION", BuildConfig.DATABASE_HELPER_VERSION)

    //隐私模式
    var isPrivacyMode: Boolean by BooleanDatastoreItem("AppConfig", global_app_context, "isPrivacyMode", false)
    //异常情况
    var abnormalQualification: Boolean by BooleanDatastoreItem("AppConfig", global_app_context, "abnormalQualification", false)
    //注册码
    var registrationCode: String by StringDatastoreItem("AppConfig", global_app_context, "registrationCode", "")

    //领取免费 flag 最后一次显示时间
    var lastShowFreeFlagTime: Long by longDatastoreItem("AppConfig", global_app_context, "lastShowFreeFlagTime", 0)
    // apk sha256
    var apkSha256: String by StringDatastoreItem("AppConfig", global_app_context, "apkSha256", "")
    /**
     * Both registration flags take their defaults from BuildConfig, so each build can start with a
     * different registration state without any change to this class.
     */
    var registrationUser: Boolean by BooleanDatastoreItem("AppConfig", global_app_context, "registrationUser", BuildConfig.DEFAULT_REGISTRATION_USER)
    var registrationTimeExpired: Boolean by BooleanDatastoreItem("AppConfig", global_app_context, "registrationTimeExpired", BuildConfig.DEFAULT_REGISTRATION_TIME_EXPIRED)

    /**
     * The default is built from BuildConfig.SERVERIP. Every "/dc/health" in it becomes "/dc", then
     * "/takeOverTheBMS?SN=" is appended. For example, "srv/dc/health" becomes
     * "srv/dc/takeOverTheBMS?SN=". If SERVERIP has no "/dc/health", it is used unchanged. The
     * result ends in "SN=" with no value after it.
     */
    var purchaseAddressUrl: String by StringDatastoreItem("AppConfig", global_app_context, "purchaseAddressUrl", "${BuildConfig.SERVERIP.replace("/dc/health", "/dc")}/takeOverTheBMS?SN=")

    //MasterListen是否通知开关
    var isNotifyContentMaster: Boolean by BooleanDatastoreItem("AppConfig", global_app_context, "isNotifyContentMaster", true)
    // 是否自动开启历史记录
    var isHistoryRecord                         : Boolean  by BooleanDatastoreItem("AppConfig", global_app_context, "isHistoryRecord", false)
    //是否开启附近运营设备伴侣提醒 Whether to open nearby operational equipment companion reminders
    var isAlertNearbyDevices                    : Boolean  by BooleanDatastoreItem("AppConfig", global_app_context, "isAlertNearbyDevices", true)
    //是否开启历史记录缓存区
    var isHistoryBufferArea                     : Boolean  by BooleanDatastoreItem("AppConfig", global_app_context, "isHistoryBufferArea", true)

    //是否开启小哈模式数据解析
    var iswhetherEnableXiaohaMode               : Boolean  by BooleanDatastoreItem("AppConfig", global_app_context, "isEnableXiaoha", false)
    //小哈电动车额定的电池电压
    var xiaoHaRatedVoltage                      : Int      by IntDatastoreItem("AppConfig", global_app_context, "ratedVoltage", 72)
    //小哈电动车电池额定的容量
    var xiaoHaRatedCapacity                     : Float    by FloatDatastoreItem("AppConfig", global_app_context, "ratedCapacity", 30f)
    //小哈实际每单位容量所跑公里数
    var xiaoHaKilometersPerUnitSize             : Float    by FloatDatastoreItem("AppConfig", global_app_context, "KilometersPerUnitSize", 2.9f)
    //是否在蓝牙名称中显示电量
    var iswhetherEnableBtNameSoc                : Boolean  by BooleanDatastoreItem("AppConfig", global_app_context, "isEnableBtNameSoc", false)
    //是否开启历史记录红框区域
    var isHistoryRecordArea                     : Boolean  by BooleanDatastoreItem("AppConfig", global_app_context, "isHistoryRecordArea", true)

    /**
     * Key strings do not always match property names. This one is stored under
     * "HistoryBufferAreaTimeout", and the Xiaoha settings use "isEnableXiaoha", "ratedVoltage",
     * "ratedCapacity" and "KilometersPerUnitSize". Renaming a property leaves its key alone, while
     * editing a key string makes the property read a different stored entry.
     */
    var historyBufferAreaTimeout                : Int      by IntDatastoreItem("AppConfig", global_app_context, "HistoryBufferAreaTimeout", 30_000)
    var authorizationNotNet                     : Int      by IntDatastoreItem("AppConfig", global_app_context, "authorizationNotNet", 60)
    /**
     * This is the only negative default in the class, so the property must stay a signed Int.
     */
    var nearBtConnectStrength                   : Int      by IntDatastoreItem("AppConfig", global_app_context, "nearBtConnectStrength", -70)
    var bmsBackgroundConnectionTimedout         : Int      by IntDatastoreItem("AppConfig", global_app_context, "bmsBackgroundConnectionTimedout", 120)
    var automaticExitWithoutAction              : Int      by IntDatastoreItem("AppConfig", global_app_context, "automaticExitWithoutAction", 30)

    /**
     * Long properties use longDatastoreItem and Int properties use IntDatastoreItem. The delegate
     * must match the declared type, so changing a property between Int and Long also means
     * swapping its delegate.
     */
    var refreshIntervalTime                     : Long     by longDatastoreItem("AppConfig", global_app_context, "refreshIntervalTime", 994680L)
    var failedRetriesNumber                     : Int      by IntDatastoreItem("AppConfig", global_app_context, "failedRetriesNumber", 300_000)
    var reconnectionIntervalTime                : Long     by longDatastoreItem("AppConfig", global_app_context, "reconnectionIntervalTime", 10_000L)
    var bluetoothDiscoveryTimeout               : Long     by longDatastoreItem("AppConfig", global_app_context, "bluetoothDiscoveryTimeout", 8_000L)
    var messagePushIntervalTime                 : Long     by longDatastoreItem("AppConfig", global_app_context, "messagePushIntervalTime", 1_800_000L)

    var regularMessagePushForElectricity           : Int      by IntDatastoreItem("AppConfig", global_app_context, "regularMessagePushForElectricity", 70)
    var urgentElectricityPercentage             : Int      by IntDatastoreItem("AppConfig", global_app_context, "urgentElectricityPercentage", 85)
    /**
     * This and urgentSocLastTime default to 0, as lastShowFreeFlagTime does. Until something is
     * written, they all read as 0.
     */
    var regularSocMessageLastTime               : Long     by longDatastoreItem("AppConfig", global_app_context, "regularSocMessageLastTime", 0)
    var urgentSocInterval                       : Int      by IntDatastoreItem("AppConfig", global_app_context, "urgentSocInterval", 15)
    var urgentSocLastTime                       : Long     by longDatastoreItem("AppConfig", global_app_context, "urgentSocLastTime", 0)
    var urgentNotificationLeastIntervalTime     : Long     by longDatastoreItem("AppConfig", global_app_context, "urgentNotificationLeastIntervalTime", 7L)
    var bluetoothDiscoveryTimeoutHide           : Int      by IntDatastoreItem("AppConfig", global_app_context, "bluetoothDiscoveryTimeoutHide", 18)
    /**
     * This is stored under the snake_case key "batteries_series_join_max", unlike the camelCase
     * keys around it, so renaming the property does not change where it is stored.
     */
    var batteriesSeriesJoinMax                  : Long     by longDatastoreItem("AppConfig", global_app_context, "batteries_series_join_max", 8L)
    /**
     * These string settings default to "". Reading one alone cannot tell an entry that was never
     * written from one that was set to "".
     */
    var autoConnectDeviceMacAddress             : String   by StringDatastoreItem("AppConfig", global_app_context, "autoConnectDeviceMacAddress", "")
    var defaultNavigationMode                   : String   by StringDatastoreItem("AppConfig", global_app_context, "defaultNavigationMode", "")
    var autoConnectDeviceSNname                 : String   by StringDatastoreItem("AppConfig", global_app_context, "autoConnectDeviceSNname", "")
    var isAllowPositioning                      : Boolean  by BooleanDatastoreItem("AppConfig", global_app_context, "isAllowPositioning", false)
    var isOutdoorWorkerMode                     : Boolean  by BooleanDatastoreItem("AppConfig", global_app_context, "isOutdoorWorkerMode", false)
    var isOutdoorWorkerModeIgnoreLowBat         : Boolean  by BooleanDatastoreItem("AppConfig", global_app_context, "isOutdoorWorkerModeIgnoreLowBat", false)
    /**
     * This defaults to -1, not 0, when nothing has been stored.
     */
    var userIgnoredVersion                      : Int      by IntDatastoreItem("AppConfig", global_app_context, "userIgnoredVersion", -1)
    //public ip address
    var publicIp                                : String   by StringDatastoreItem("AppConfig", global_app_context, "publicIp", "")
    /**
     * Like publicIp, this defaults to an empty string.
     */
    var province                                : String   by StringDatastoreItem("AppConfig", global_app_context, "province", "")

}
