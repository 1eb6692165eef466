/*
 * Keeps the app's settings and runtime state in one object whose properties mirror entries of a
 * key-value store. Nearly every property is a Delegates.observable that reads its start value
 * once, at construction, through bKV, BKV or getBKV(), and writes each assignment back under a
 * fixed key, so reads come from memory. The instance updateKV also stamps write times, notifies
 * listeners and logs; the companion updateKV only writes changed values. The init block runs after
 * all property initializers above it, restores the saved device into BmsInfoMainConfig and
 * replaces excludeKV. sendDeviceHeartbeat and sendSignalGone report when the saved device stops
 * being seen.
 */
package com.cytador.kkbms.assistant

import android.os.SystemClock
import android.util.Log
import com.elvishew.xlog.XLog
import com.cytador.kkbms.assistant.ipcChannel.IpcMain
import com.cytador.kkbms.assistant.ipcChannel.LiveEvent
import com.cytador.kkbms.assistant.ui.Dialog.UpdateAppVersion
import com.cytador.kkbms.assistant.ui.Dialog.fromatUpdateAppVersion
import com.cytador.kkbms.assistant.util.ConnectCore.isTargetDeviceNearby
import com.cytador.kkbms.assistant.util.SendMessage.WorkWeChatMagManager
import com.cytador.kkbms.assistant.util.Shake
import com.cytador.kkbms.assistant.util.XLOG_ReadyTickSendLog
import com.cytador.kkbms.assistant.util.macMask
import com.cytador.kkbms.assistant.util.mmkv.getIntSet
import java.util.Collections
import java.util.Enumeration
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.properties.Delegates
import kotlin.reflect.KProperty
import org.example.KKKeyUtils
import org.example.UserMachineItemEx

/**
 * Constructing an instance runs every property initializer in declaration order and then the init
 * block. Each initializer dereferences bKV, BKV or getBKV() with !!, so construction throws
 * NullPointerException if the store is not yet available.
 */
class ApplicationConfig {

    /**
     * Read once from bKV when the object is built, defaulting to 36. Every later assignment
     * triggers the observer and encodes the new value under the same key, even when the value is
     * unchanged. The observable properties that follow use the same read-once, write-through
     * pattern.
     */
    var checkUpdateInterval: Long by Delegates.observable(bKV!!.getLong("checkUpdateInterval", 36L)) { _, _, newValue ->
        bKV!!.encode("checkUpdateInterval", newValue)
    }

    var enableKKTAuthentication: Boolean by Delegates.observable(bKV!!.getBoolean("enableKKTAuthentication", false)) { _, _, newValue ->
        bKV!!.encode("enableKKTAuthentication", newValue)
    }

    var refActLvlRedMagCount: Long by Delegates.observable(bKV!!.getLong("refActLvlRedMagCount", 1L)) { _, _, newValue ->
        bKV!!.encode("refActLvlRedMagCount", newValue)
    }

    var refActLvlSlowDownMinuteCount: Long by Delegates.observable(bKV!!.getLong("refActLvlSlowDownMinuteCount", 10L)) { _, _, newValue ->
        bKV!!.encode("refActLvlSlowDownMinuteCount", newValue)
    }

    /**
     * Stored as a set of strings and read back with getIntSet; an absent entry yields null, which
     * becomes an empty set. For example, assigning setOf(3, 12) writes the strings "3" and "12".
     */
    var rs485DisableShowCommandList: Set<Int> by Delegates.observable(bKV!!.getIntSet("rs485DisableShowCommandList") ?: emptySet()) { _, _, newValue ->
        bKV!!.encode("rs485DisableShowCommandList", newValue.map { it.toString() }.toSet())
    }

    var isUserAsRs485: Boolean by Delegates.observable(bKV!!.getBoolean("isUserAsRs485", false)) { _, _, newValue ->
        bKV!!.encode("isUserAsRs485", newValue)
    }

    var isUserAsTower: Boolean by Delegates.observable(bKV!!.getBoolean("isUserAsTower", false)) { _, _, newValue ->
        bKV!!.encode("isUserAsTower", newValue)
    }

    var isUseDatabase: Boolean by Delegates.observable(bKV!!.getBoolean("isUseDatabase", true)) { _, _, newValue ->
        bKV!!.encode("isUseDatabase", newValue)
    }

    var isUserAsKKbt: Boolean by Delegates.observable(bKV!!.getBoolean("isUserAsKKbt", false)) { _, _, newValue ->
        bKV!!.encode("isUserAsKKbt", newValue)
    }

    var isDeviceModelForNFR: Boolean by Delegates.observable(bKV!!.getBoolean("isDeviceModelForNFR", true)) { _, _, newValue ->
        bKV!!.encode("isDeviceModelForNFR", newValue)
    }

    var isNativeFloatingWindow: Boolean by Delegates.observable(bKV!!.getBoolean("isNativeFloatingWindow", true)) { _, _, newValue ->
        bKV!!.encode("isNativeFloatingWindow", newValue)
    }

    var isDeviceModelTowerForNFR: Boolean by Delegates.observable(bKV!!.getBoolean("isDeviceModelTowerForNFR", true)) { _, _, newValue ->
        bKV!!.encode("isDeviceModelTowerForNFR", newValue)
    }

    /**
     * The store key keeps the is prefix (isUserAgreedAgreement) while the property name drops it,
     * so renaming the property does not change where the value is kept.
     */
    var userAgreedAgreement: Boolean by Delegates.observable(bKV!!.getBoolean("isUserAgreedAgreement", false)) { _, _, newValue ->
        bKV!!.encode("isUserAgreedAgreement", newValue)
    }

    var isUserInitBluetooth: Boolean by Delegates.observable(bKV!!.getBoolean("isUserInitBluetooth", false)) { _, _, newValue ->
        bKV!!.encode("isUserInitBluetooth", newValue)
    }

    var isUserInitAuthorizeGPS: Boolean by Delegates.observable(bKV!!.getBoolean("isUserInitAuthorizeGPS", false)) { _, _, newValue ->
        bKV!!.encode("isUserInitAuthorizeGPS", newValue)
    }

    var isAppNetwork: Boolean by Delegates.observable(bKV!!.getBoolean("isAppNetwork", false)) { _, _, newValue ->
        bKV!!.encode("isAppNetwork", newValue)
    }

    var realTimeFirstTime: Long by Delegates.observable(bKV!!.getLong("realTimeFirstTime", 0L)) { _, _, newValue ->
        bKV!!.encode("realTimeFirstTime", newValue)
    }

    var realTimeLastTime: Long by Delegates.observable(bKV!!.getLong("realTimeLastTime", 0L)) { _, _, newValue ->
        bKV!!.encode("realTimeLastTime", newValue)
    }

    var realTimeLastTimeMax: Long by Delegates.observable(bKV!!.getLong("realTimeLastTimeMax", 0L)) { _, _, newValue ->
        bKV!!.encode("realTimeLastTimeMax", newValue)
    }

    var realTime: Long by Delegates.observable(bKV!!.getLong("realTime", 0L)) { _, _, newValue ->
        bKV!!.encode("realTime", newValue)
    }

    var openDeviceNextID: Long by Delegates.observable(bKV!!.getLong("openDeviceNextID", 0L)) { _, _, newValue ->
        bKV!!.encode("openDeviceNextID", newValue)
    }

    var isUserNotHaveTrialPermission: Boolean by Delegates.observable(bKV!!.getBoolean("isUserNotHaveTrialPermission", false)) { _, _, newValue ->
        bKV!!.encode("isUserNotHaveTrialPermission", newValue)
    }

    var sendFlashRepeat: Int by Delegates.observable(bKV!!.getInt("sendFlashRepeat", 1)) { _, _, newValue ->
        bKV!!.encode("sendFlashRepeat", newValue)
    }

    var sendVibrationRepeat: Int by Delegates.observable(bKV!!.getInt("sendVibrationRepeat", 1)) { _, _, newValue ->
        bKV!!.encode("sendVibrationRepeat", newValue)
    }

    /**
     * getString already receives the default, and the elvis repeats it so that the property stays
     * non-null even if the store returns null. sendVibrationMode below does the same.
     */
    var sendFlashMode: String by Delegates.observable(bKV!!.getString("sendFlashMode", "XXOOXXOO") ?: "XXOOXXOO") { _, _, newValue ->
        bKV!!.encode("sendFlashMode", newValue)
    }

    var sendVibrationMode: String by Delegates.observable(bKV!!.getString("sendVibrationMode", "==--==____==--==") ?: "==--==____==--==") { _, _, newValue ->
        bKV!!.encode("sendVibrationMode", newValue)
    }

    /**
     * Stored under isDisableSensitiveAuthorizations, a different name from the property.
     */
    var disableSensitiveAuthorizations: Boolean by Delegates.observable(bKV!!.getBoolean("isDisableSensitiveAuthorizations", false)) { _, _, newValue ->
        bKV!!.encode("isDisableSensitiveAuthorizations", newValue)
    }

    var isFreeVersion: Boolean by Delegates.observable(bKV!!.getBoolean("isFreeVersion", true)) { _, _, newValue ->
        bKV!!.encode("isFreeVersion", newValue)
    }

    var isNotActionInDownclocking: Boolean by Delegates.observable(bKV!!.getBoolean("isNotActionInDownclocking", false)) { _, _, newValue ->
        bKV!!.encode("isNotActionInDownclocking", newValue)
    }

    var isShowVoltageVolts: Boolean by Delegates.observable(bKV!!.getBoolean("isShowVoltageVolts", false)) { _, _, newValue ->
        bKV!!.encode("isShowVoltageVolts", newValue)
    }

    var isErrorDataElimination: Boolean by Delegates.observable(bKV!!.getBoolean("isErrorDataElimination", true)) { _, _, newValue ->
        bKV!!.encode("isErrorDataElimination", newValue)
    }

    var trialStartTime: Long by Delegates.observable(bKV!!.getLong("trialStartTime", 0L)) { _, _, newValue ->
        bKV!!.encode("trialStartTime", newValue)
    }

    var activateOnlineStartSize: Long by Delegates.observable(bKV!!.getLong("activateOnlineStartSize", 0L)) { _, _, newValue ->
        bKV!!.encode("activateOnlineStartSize", newValue)
    }

    var appStartNumberRuns: Long by Delegates.observable(bKV!!.getLong("appStartNumberRuns", 0L)) { _, _, newValue ->
        bKV!!.encode("appStartNumberRuns", newValue)
    }

    /**
     * The default used when nothing is stored is a single String holding five entries separated by
     * '|'.
     */
    var rs485ComdShowNameList: String by Delegates.observable(
        bKV!!.getString(
            "rs485ComdShowNameList",
            "\u5145\u7535\u5f00\u5173|\u653e\u7535\u5f00\u5173|\u5747\u8861\u5f00\u5173|\u5339\u914d\u5145\u7535|\u53c2\u6570\u8bbe\u7f6e"
        ) ?: "\u5145\u7535\u5f00\u5173|\u653e\u7535\u5f00\u5173|\u5747\u8861\u5f00\u5173|\u5339\u914d\u5145\u7535|\u53c2\u6570\u8bbe\u7f6e"
    ) { _, _, newValue ->
        bKV!!.encode("rs485ComdShowNameList", newValue)
    }

    var rs485ComdSelectedBtnType: String by Delegates.observable(bKV!!.getString("rs485ComdSelectedBtnType", "TB") ?: "TB") { _, _, newValue ->
        bKV!!.encode("rs485ComdSelectedBtnType", newValue)
    }

    var rs485ComdPermissionRevoked: Boolean by Delegates.observable(bKV!!.getBoolean("rs485ComdPermissionRevoked", false)) { _, _, newValue ->
        bKV!!.encode("rs485ComdPermissionRevoked", newValue)
    }

    var prohibitedInstructions: String by Delegates.observable(bKV!!.getString("prohibitedInstructions", "") ?: "") { _, _, newValue ->
        bKV!!.encode("prohibitedInstructions", newValue)
    }

    /**
     * Defaults to the Int 85 when the key is absent. The value is not clamped, so any Int assigned
     * is stored as it is.
     */
    var hazardAuthorizationScore: Int by Delegates.observable(bKV!!.getInt("hazardAuthorizationScore", 85)) { _, _, newValue ->
        bKV!!.encode("hazardAuthorizationScore", newValue)
    }

    /**
     * 是否为KKT设备
     */

    val isKktDevice: Boolean
        get() = enableKKTAuthentication

    /**
     * 获取用户类型
     * @return 用户类型字符串
     */
    val userAsType: String
        get() {
            // Tags are appended in a fixed order (rs485, tower, kkbt, debug), so the same flags
            // always produce the same string.
            val sequence = mutableListOf<String>()
            if (isUserAsRs485) {
                sequence.add("rs485")
            }
            if (isUserAsTower) {
                sequence.add("tower")
            }
            if (isUserAsKKbt) {
                sequence.add("kkbt")
            }
            // Reads the flag from the Debug instance currently held in _debug. init replaces that
            // instance, and any later reassignment of _debug changes which stored flag is
            // consulted.
            if (_debug.isDebug) {
                sequence.add("debug")
            }
            // Tags are joined with ';'. For example, with isUserAsRs485 and isUserAsKKbt true and
            // the others false the result is "rs485;kkbt". With no flag set the joined string is
            // empty and "unknown" is returned.
            val userType = sequence.joinToString(";")
            return userType.ifEmpty { "unknown" }
        }

    /**
     * A plain in-memory flag, not backed by bKV, so it resets to false whenever a new instance is
     * constructed.
     */
    var isRemoveDeviceDataOnToken: Boolean = false

    /**
     * Returns true as soon as any check trips, in this order: the stored revoked flag, an empty
     * registration code, three fixed substrings, then failure of KKKeyUtils validation. It returns
     * false only when the flag is off and the code is non-empty, contains none of the substrings
     * and validates.
     */
    fun isRs485ComdPermissionRevoked(): Boolean {
        if (rs485ComdPermissionRevoked) {
            return true
        }
        // Checked before validation, so isValidateKKKey is never called with an empty code.
        if (registrationCode.isEmpty()) {
            return true
        }
        if (registrationCode.contains("1DF838")) {
            return true
        }
        if (registrationCode.contains("3E457F")) {
            return true
        }
        if (registrationCode.contains("39E87F")) {
            return true
        }
        // Reached only for a non-empty code that contains none of the substrings above. A false
        // result from the validator counts as revoked.
        if (!KKKeyUtils.Companion.isValidateKKKey(registrationCode)) {
            return true
        }
        return false
    }

    /**
     * Returns true if registrationCode contains any of three fixed substrings, compared
     * case-sensitively. An empty code, or one that has a substring only in different letter case,
     * gives false.
     */
    fun isDebugKKkey(): Boolean {
        if (registrationCode.contains("ACE86A5B")) {
            return true
        }
        if (registrationCode.contains("6D37007D")) {
            return true
        }
        if (registrationCode.contains("065B2838")) {
            return true
        }

        return false
    }

    /**
     * updateKV writes this on every call for a key, whether or not the value changed. Outside code
     * sees it only as a copy, through updateKeyMap.
     */
    private val updateKeyMap2 = ConcurrentHashMap<String, Long>()
    /**
     * updateKV writes this only after a changed value has been encoded without throwing, so its
     * time for a key can lag behind the time in updateKeyMap2.
     */
    private val updateKeySuccessMap = ConcurrentHashMap<String, Long>()

    /**
     * toMap builds a new map on every read. Callers get a snapshot that later updates do not
     * alter, and they cannot modify the live map through it.
     */
    val updateKeyMap: Map<String, Long>
        get() = updateKeyMap2.toMap()
    val updateSuccessKeyMap: Map<String, Long>
        get() = updateKeySuccessMap.toMap()

    /**
     * Copies the current keys into a list and returns the stored time only if the key is among
     * them, otherwise null. The result matches a direct lookup, except that a removal by another
     * thread between the two steps also yields null.
     */
    fun getUpdateKeyLastTime(key: String): Long? {
        val enumeration: Enumeration<String> = updateKeyMap2.keys()
        val keysList: List<String> = Collections.list(enumeration)

        return if (keysList.contains(key)) {
            updateKeyMap2[key]
        } else {
            null
        }
    }

    /**
     * The same lookup against updateKeySuccessMap. Null means updateKV has not yet written a
     * changed value successfully under that storage key.
     */
    fun getUpdateKeySuccessLastTime(key: String): Long? {
        val enumeration: Enumeration<String> = updateKeySuccessMap.keys()
        val keysList: List<String> = Collections.list(enumeration)

        return if (keysList.contains(key)) {
            updateKeySuccessMap[key]
        } else {
            null
        }
    }

    /**
     * 自动检测更新，获取到的版本信息，
     */
    fun detectUpdateAppVersionRes(): UpdateAppVersion? =
        fromatUpdateAppVersion(detectUpdateAppVersion)

    /**
     * 已授权; written by the activation check and kept under "authorized"
     */
    var authorized: Boolean by Delegates.observable(bKV!!.getBoolean("authorized", false)) { property, oldValue, newValue ->
        updateKV(property, oldValue, newValue)
    }

    /**
     * 字体缩放, as MainActivity copies it from BmsInfoMainConfig.appFontSize
     */
    var appFontSize: Float by Delegates.observable(bKV!!.getFloat("appFontSize", 1.0f)) { property, oldValue, newValue ->
        updateKV(property, oldValue, newValue)
    }


    /**
     * Each nested settings object is created once per ApplicationConfig and reads its own keys in
     * its own constructor. Assigning a new instance to one of these properties rereads the store.
     */
    var webHook: WebHook = WebHook()

    var mail: Mail = Mail()

    /**
     * BatteryReminder writes through the companion updateKV, so its changes never appear in
     * updateKeyMap2 and never reach the listeners.
     */
    var reminder: BatteryReminder = BatteryReminder()

    var keepAlive: KeepAlive = KeepAlive()

    var workWeChat: WorkWeChat = WorkWeChat()

    var pushPush: PushPushAdd = PushPushAdd()

    /**
     * Holds the value read from the macAddress key before init runs. init may then write a
     * different MAC to that key directly with bKV.encode, and this property does not see it until
     * a new instance is built.
     */
    var macAddress: String by Delegates.observable(bKV!!.getString("macAddress", "") ?: "") { _, _, newValue ->
        bKV!!.encode("macAddress", newValue)
    }

    var seriesJoin: String by Delegates.observable(bKV!!.getString("seriesJoin", "") ?: "") { _, _, newValue ->
        bKV!!.encode("seriesJoin", newValue)
    }

    var capacityModel: Int by Delegates.observable(bKV!!.getInt("capacityModel", 4820)) { _, _, newValue ->
        bKV!!.encode("capacityModel", newValue)
    }

    var deviceSN: String by Delegates.observable(bKV!!.getString("deviceSN", "") ?: "") { _, _, newValue ->
        bKV!!.encode("deviceSN", newValue)
    }

    var DATABASE_HELPER_VERSION: Int by Delegates.observable(bKV!!.getInt("DATABASE_HELPER_VERSION", -1)) { _, _, newValue ->
        bKV!!.encode("DATABASE_HELPER_VERSION", newValue)
    }

    var isPrivacyMode: Boolean by Delegates.observable(bKV!!.getBoolean("isPrivacyMode", false)) { _, _, newValue ->
        bKV!!.encode("isPrivacyMode", newValue)
    }

    /**
     * Kept under the key BatteryDataLoggingAnomalousInvolvement rather than under the property
     * name; remember this when reading the store directly.
     */
    var abnormalQualification: Boolean by Delegates.observable(bKV!!.getBoolean("BatteryDataLoggingAnomalousInvolvement", false)) { _, _, newValue ->
        bKV!!.encode("BatteryDataLoggingAnomalousInvolvement", newValue)
    }

    /**
     * isRs485ComdPermissionRevoked and isDebugKKkey read this on every call, so assigning a new
     * code changes both of their results at once.
     */
    var registrationCode: String by Delegates.observable(bKV!!.getString("registrationCode", "") ?: "") { _, _, newValue ->
        bKV!!.encode("registrationCode", newValue)
    }

    var lastShowFreeFlagTime: Long by Delegates.observable(bKV!!.getLong("lastShowFreeFlagTime", 0L)) { _, _, newValue ->
        bKV!!.encode("lastShowFreeFlagTime", newValue)
    }

    var apkSha256: String by Delegates.observable(bKV!!.getString("apkSha256", "") ?: "") { _, _, newValue ->
        bKV!!.encode("apkSha256", newValue)
    }

    var registrationUser: Boolean by Delegates.observable(bKV!!.getBoolean("registrationUser", false)) { _, _, newValue ->
        bKV!!.encode("registrationUser", newValue)
    }

    var registrationTimeExpired: Boolean by Delegates.observable(bKV!!.getBoolean("registrationTimeExpired", false)) { _, _, newValue ->
        bKV!!.encode("registrationTimeExpired", newValue)
    }

    var purchaseAddressUrl: String by Delegates.observable(
        bKV!!.getString("purchaseAddressUrl", "hhoy://shop.example/item?id=100000000000")
            ?: "hhoy://shop.example/item?id=100000000000"
    ) { _, _, newValue ->
        bKV!!.encode("purchaseAddressUrl", newValue)
    }

    /** The reverse-geocoding server (unnamed/AmapReverseGeocode.kt); runs and tests point it at 127.0.0.1. */
    var reverseGeocodeUrl: String by Delegates.observable(
        bKV!!.getString("reverseGeocodeUrl", "https://restapi.amap.com/v3/geocode/regeo") ?: "https://restapi.amap.com/v3/geocode/regeo"
    ) { _, _, newValue ->
        bKV!!.encode("reverseGeocodeUrl", newValue)
    }

    var isNotifyContentMaster: Boolean by Delegates.observable(bKV!!.getBoolean("isNotifyContentMaster", true)) { _, _, newValue ->
        bKV!!.encode("isNotifyContentMaster", newValue)
    }

    var isHistoryRecord: Boolean by Delegates.observable(bKV!!.getBoolean("isHistoryRecord", true)) { _, _, newValue ->
        bKV!!.encode("isHistoryRecord", newValue)
    }

    var isAlertNearbyDevices: Boolean by Delegates.observable(bKV!!.getBoolean("isAlertNearbyDevices", false)) { _, _, newValue ->
        bKV!!.encode("isAlertNearbyDevices", newValue)
    }

    var isHistoryBufferArea: Boolean by Delegates.observable(bKV!!.getBoolean("isHistoryBufferArea", true)) { _, _, newValue ->
        bKV!!.encode("isHistoryBufferArea", newValue)
    }

    var iswhetherEnableXiaohaMode: Boolean by Delegates.observable(bKV!!.getBoolean("iswhetherEnableXiaohaMode", true)) { _, _, newValue ->
        bKV!!.encode("iswhetherEnableXiaohaMode", newValue)
    }

    var xiaoHaRatedVoltage: Int by Delegates.observable(bKV!!.getInt("xiaoHaRatedVoltage", 60)) { _, _, newValue ->
        bKV!!.encode("xiaoHaRatedVoltage", newValue)
    }

    var xiaoHaRatedCapacity: Float by Delegates.observable(bKV!!.getFloat("xiaoHaRatedCapacity", 30.0F)) { _, _, newValue ->
        bKV!!.encode("xiaoHaRatedCapacity", newValue)
    }

    var xiaoHaKilometersPerUnitSize: Float by Delegates.observable(bKV!!.getFloat("xiaoHaKilometersPerUnitSize", 2.5F)) { _, _, newValue ->
        bKV!!.encode("xiaoHaKilometersPerUnitSize", newValue)
    }

    var iswhetherEnableBtNameSoc: Boolean by Delegates.observable(bKV!!.getBoolean("iswhetherEnableBtNameSoc", true)) { _, _, newValue ->
        bKV!!.encode("iswhetherEnableBtNameSoc", newValue)
    }

    var isHistoryRecordArea: Boolean by Delegates.observable(bKV!!.getBoolean("isHistoryRecordArea", true)) { _, _, newValue ->
        bKV!!.encode("isHistoryRecordArea", newValue)
    }

    var publicIp: String by Delegates.observable(bKV!!.getString("publicIp", "") ?: "") { _, _, newValue ->
        bKV!!.encode("publicIp", newValue)
    }

    //历史记录缓存区超时时间. 缺省30s
    var historyBufferAreaTimeout: Int by Delegates.observable(bKV!!.getInt("HistoryBufferAreaTimeout", 30_000)) { _, _, newValue ->
        bKV!!.encode("HistoryBufferAreaTimeout", newValue)
    }
    // 用户选择超时自动退出时间
    var authorizationNotNet: Int by Delegates.observable(bKV!!.getInt("authorizationNotNet", 60)) { _, _, newValue ->
        bKV!!.encode("authorizationNotNet", newValue)
    }
    // 附近蓝牙连接信号强度 -60，-70，-80，-90 dbm 超过此值连接，否则断开
    var nearBtConnectStrength: Int by Delegates.observable(bKV!!.getInt("nearBtConnectStrength", -70)) { _, _, newValue ->
        bKV!!.encode("nearBtConnectStrength", newValue)
    }
    // 连接后台蓝牙断开MAC地址后最大连续连接超时时间秒, 超时报警最后一次.
    var bmsBackgroundConnectionTimedout: Int by Delegates.observable(bKV!!.getInt("bmsBackgroundConnectionTimedout", 120)) { _, _, newValue ->
        bKV!!.encode("bmsBackgroundConnectionTimedout", newValue)
    }
    //请勿操作自动锁屏超时秒
    var automaticExitWithoutAction: Int by Delegates.observable(bKV!!.getInt("automaticExitWithoutAction", 30)) { _, _, newValue ->
        bKV!!.encode("automaticExitWithoutAction", newValue)
    }

    //刷新间隔时间
    var refreshIntervalTime: Long by Delegates.observable(bKV!!.getLong("refreshIntervalTime", 994680L)) { _, _, newValue ->
        bKV!!.encode("refreshIntervalTime", newValue)
    }
    //实车失败重连次数 maximum number of reconnections
    var failedRetriesNumber: Int by Delegates.observable(bKV!!.getInt("failedRetriesNumber", 300_000)) { _, _, newValue ->
        bKV!!.encode("failedRetriesNumber", newValue)
    }
    //重连间隔时间
    var reconnectionIntervalTime: Long by Delegates.observable(bKV!!.getLong("reconnectionIntervalTime", 10_000L)) { _, _, newValue ->
        bKV!!.encode("reconnectionIntervalTime", newValue)
    }
    //搜索蓝牙设备时间
    var bluetoothDiscoveryTimeout: Long by Delegates.observable(bKV!!.getLong("bluetoothDiscoveryTimeout", 8_000L)) { _, _, newValue ->
        bKV!!.encode("bluetoothDiscoveryTimeout", newValue)
    }
    /**
     * A plain AtomicLong, not stored in bKV, so its value is lost with the instance. init assigns
     * it a fresh AtomicLong(0L).
     */
    var bluetoothDiscoveryTimeoutOnce           : AtomicLong = AtomicLong()
    //消息推送间隔时间
    var messagePushIntervalTime: Long by Delegates.observable(bKV!!.getLong("messagePushIntervalTime", 1_800_000L)) { _, _, newValue ->
        bKV!!.encode("messagePushIntervalTime", newValue)
    }

    //消息推送发送或者接受电量相关
    var regularMessagePushForElectricity: Int by Delegates.observable(bKV!!.getInt("regularMessagePushForElectricity", 70)) { _, _, newValue ->
        bKV!!.encode("regularMessagePushForElectricity", newValue)
    }
    var urgentElectricityPercentage: Int by Delegates.observable(bKV!!.getInt("urgentElectricityPercentage", 85)) { _, _, newValue ->
        bKV!!.encode("urgentElectricityPercentage", newValue)
    }
    //SOC 消息推送相关
    var regularSocMessageLastTime: Long by Delegates.observable(bKV!!.getLong("regularSocMessageLastTime", 0L)) { _, _, newValue ->
        bKV!!.encode("regularSocMessageLastTime", newValue)
    }
    var urgentSocInterval: Int by Delegates.observable(bKV!!.getInt("urgentSocInterval", 15)) { _, _, newValue ->
        bKV!!.encode("urgentSocInterval", newValue)
    }
    var urgentSocLastTime: Long by Delegates.observable(bKV!!.getLong("urgentSocLastTime", 0L)) { _, _, newValue ->
        bKV!!.encode("urgentSocLastTime", newValue)
    }
    //紧急通知距离上次事件最小间隔时间
    var urgentNotificationLeastIntervalTime: Long by Delegates.observable(bKV!!.getLong("urgentNotificationLeastIntervalTime", 7L)) { _, _, newValue ->
        bKV!!.encode("urgentNotificationLeastIntervalTime", newValue)
    }
    //运营版BMS回扫内置蓝牙设置超时时间 单位 Seconds
    var bluetoothDiscoveryTimeoutHide: Int by Delegates.observable(bKV!!.getInt("bluetoothDiscoveryTimeoutHide", 0)) { _, _, newValue ->
        bKV!!.encode("bluetoothDiscoveryTimeoutHide", newValue)
    }
    //串满队列数目
    var batteriesSeriesJoinMax: Long by Delegates.observable(bKV!!.getLong("batteries_series_join_max", 8L)) { _, _, newValue ->
        bKV!!.encode("batteries_series_join_max", newValue)
    }
    //自动连接设备MAC地址
    var autoConnectDeviceMacAddress: String by Delegates.observable(bKV!!.getString("autoConnectDeviceMacAddress", "") ?: "") { _, _, newValue ->
        bKV!!.encode("autoConnectDeviceMacAddress", newValue)
    }
    //缺省BMS导航目的地
    var defaultNavigationMode: String by Delegates.observable(bKV!!.getString("defaultNavigationMode", "") ?: "") { _, _, newValue ->
        bKV!!.encode("defaultNavigationMode", newValue)
    }
    //自动连接设备SN名称
    var autoConnectDeviceSNname: String by Delegates.observable(bKV!!.getString("autoConnectDeviceSNname", "") ?: "") { _, _, newValue ->
        bKV!!.encode("autoConnectDeviceSNname", newValue)
    }
    //是否允许定位
    var isAllowPositioning: Boolean by Delegates.observable(bKV!!.getBoolean("isAllowPositioning", false)) { _, _, newValue ->
        bKV!!.encode("isAllowPositioning", newValue)
    }
    //是否户外工作模式
    var isOutdoorWorkerMode: Boolean by Delegates.observable(bKV!!.getBoolean("isOutdoorWorkerMode", false)) { _, _, newValue ->
        bKV!!.encode("isOutdoorWorkerMode", newValue)
    }
    //户外工作模式忽略低电量
    var isOutdoorWorkerModeIgnoreLowBat: Boolean by Delegates.observable(bKV!!.getBoolean("isOutdoorWorkerModeIgnoreLowBat", false)) { _, _, newValue ->
        bKV!!.encode("isOutdoorWorkerModeIgnoreLowBat", newValue)
    }
    //用户忽略版本
    var userIgnoredVersion: Int by Delegates.observable(bKV!!.getInt("userIgnoredVersion", -1)) { _, _, newValue ->
        bKV!!.encode("userIgnoredVersion", newValue)
    }
    //province
    var province: String by Delegates.observable(bKV!!.getString("province", "") ?: "") { _, _, newValue ->
        bKV!!.encode("province", newValue)
    }

    //设备心跳时间快照
    var lastDeviceBluetoothExistTimeTemp = AtomicLong(0)

    /**
     * This list is only the starting value. init, which runs after this initializer, assigns a
     * different list, so these entries are replaced before construction finishes.
     */
    var excludeKV: List<String> = listOf(
        "LatLng.outside",
        "deviceState",
        "userDeviceCycle",
        "userDeviceSN",
        "AndroidId",
        "User.loginUserJson",
        "position"
    )
    var androidId: String by Delegates.observable(bKV!!.getString("androidId", "") ?: "") { _, _, newValue ->
        bKV!!.encode("androidId", newValue)
    }
    var deviceUUID: String by Delegates.observable(bKV!!.getString("deviceUUID", "") ?: "") { _, _, newValue ->
        bKV!!.encode("deviceUUID", newValue)
    }
    var processStartTime: Long by Delegates.observable(bKV!!.getLong("processStartTime", 0L)) { _, _, newValue ->
        bKV!!.encode("processStartTime", newValue)
    }
    var frontDeskStartTime: Long by Delegates.observable(bKV!!.getLong("frontDeskStartTime", 0L)) { _, _, newValue ->
        bKV!!.encode("frontDeskStartTime", newValue)
    }
    /**
     * Both operands are elapsedRealtime milliseconds, so the result is the time since the start
     * was recorded. For example, a start of 120_000 read at 150_000 gives 30_000.
     */
    val processStartDuration: Long
        get() = SystemClock.elapsedRealtime() - processStartTime
    /**
     * Meaningful only if frontDeskStartTime was also taken from SystemClock.elapsedRealtime().
     * With the stored default of 0L it returns the full time since boot.
     */
    val frontDeskStartDuration: Long
        get() = SystemClock.elapsedRealtime() - frontDeskStartTime
    /**
     * Holds the JSON text behind userMachine. Assigning it directly persists it but leaves the
     * cached ___userMachine untouched, so once an object is cached the userMachine getter keeps
     * returning that earlier object.
     */
    var userMachineData: String by Delegates.observable(bKV!!.getString("userMachineData", "") ?: "") { _, _, newValue ->
        bKV!!.encode("userMachineData", newValue)
    }
    var userMachineDataLastGetTime: Long by Delegates.observable(bKV!!.getLong("userMachineDataLastGetTime", 0L)) { _, _, newValue ->
        bKV!!.encode("userMachineDataLastGetTime", newValue)
    }

    // 缓存的 userMachine，为空时从 userMachineData 解析
    private var ___userMachine: UserMachineItemEx? = null
    /**
     * A lazily parsed view of userMachineData with a one-object cache. The getter never throws; it
     * returns null when there is no data or parsing fails.
     */
    var userMachine: UserMachineItemEx?
        get() {
            // A cached object wins even if userMachineData has changed since it was cached.
            ___userMachine?.let {
                return it
            }
            return runCatching {
                // return@runCatching null leaves only the runCatching block, so empty data yields
                // null without touching the cache.
                if (userMachineData.isEmpty()) return@runCatching null
                // The cache is filled only after fromJSON returns. If fromJSON throws, getOrNull
                // turns the failure into null, and the next read tries to parse again.
                val item = UserMachineItemEx.fromJSON(userMachineData)
                ___userMachine = item
                item
            }.getOrNull()
        }
        set(value) {
            //新数据不存在,则无需进一步赋值
            if (value == null) return
            // If toJSON yields null, the setter returns before touching either the stored text or
            // the cache, so the previous value stays in effect.
            val newData = UserMachineItemEx.toJSON(value) ?: return
            // The JSON is stored first, through the userMachineData observer, and the object is
            // cached only afterwards, so the cache never holds an object whose JSON could not be
            // produced.
            userMachineData = newData
            ___userMachine = value
        }

    var synchronizationAllowedBackground: Boolean by Delegates.observable(bKV!!.getBoolean("synchronizationAllowedBackground", false)) { _, _, newValue ->
        bKV!!.encode("synchronizationAllowedBackground", newValue)
    }

    //App进程启动之后最后一次收到目标Mac心跳的事件
    var lastDeviceBluetoothExistTime: Long by Delegates.observable(bKV!!.getLong("lastDeviceBluetoothExistTime", 0L)) { _, _, newValue ->
        bKV!!.encode("lastDeviceBluetoothExistTime", newValue)
    }
    /**
     * sendDeviceHeartbeat multiplies this by 1000. With the default 4 * 60 = 240, the delay passed
     * to Shake.setRep is 240_000 - 3000 = 237_000 ms.
     */
    var bmsDisappearIntervalTime: Long by Delegates.observable(bKV!!.getLong("bmsDisappearIntervalTime", 4 * 60L)) { _, _, newValue ->
        bKV!!.encode("bmsDisappearIntervalTime", newValue)
    }
    /**
     * init replaces this with a fresh Position, which rereads the Position.* keys at that point.
     */
    var position: Position = Position()
    // 检测到新版App时的版本
    var detectUpdateAppVersion: String by Delegates.observable(bKV!!.getString("detectUpdateAppVersion", "") ?: "") { _, _, newValue ->
        bKV!!.encode("detectUpdateAppVersion", newValue)
    }

    var lastDetectedUpdateTime: Long by Delegates.observable(bKV!!.getLong("lastDetectedUpdateTime", 0L)) { _, _, newValue ->
        bKV!!.encode("lastDetectedUpdateTime", newValue)
    }
    var lastAutoDetectedUpdateTime: Long by Delegates.observable(bKV!!.getLong("lastAutoDetectedUpdateTime", 0L)) { _, _, newValue ->
        bKV!!.encode("lastAutoDetectedUpdateTime", newValue)
    }
    var lastAppUpdateTime: Long by Delegates.observable(bKV!!.getLong("lastAppUpdateTime", 0L)) { _, _, newValue ->
        bKV!!.encode("lastAppUpdateTime", newValue)
    }

    // 只读取存储的值，赋值被忽略
    private var firstAppInstallTimeStore: Long by Delegates.observable(bKV!!.getLong("firstAppInstallTime", 0L)) { _, _, newValue ->
        bKV!!.encode("firstAppInstallTime", newValue)
    }
    /**
     * The getter returns what firstAppInstallTimeStore read at construction. That store property
     * is private and its observer fires only on assignment, so a value written to the key later is
     * seen only by a new instance.
     */
    var firstAppInstallTime: Long
        get() = firstAppInstallTimeStore
        set(_) {}
    var locationId: Long by Delegates.observable(bKV!!.getLong("locationId", 0L)) { _, _, newValue ->
        bKV!!.encode("locationId", newValue)
    }
    var locationBatchId: Long by Delegates.observable(bKV!!.getLong("locationBatchId", -1L)) { _, _, newValue ->
        bKV!!.encode("locationBatchId", newValue)
    }
    var appVersionName: String by Delegates.observable(bKV!!.getString("appVersionName", "") ?: "") { _, _, newValue ->
        bKV!!.encode("appVersionName", newValue)
    }
    var appVersionCode: Long by Delegates.observable(bKV!!.getLong("appVersionCode", 0L)) { _, _, newValue ->
        bKV!!.encode("appVersionCode", newValue)
    }
    /**
     * init replaces this with another Debug(). Both are built with the default key prefix and so
     * read the same keys.
     */
    var _debug = Debug()
    var isAppCrash: Boolean by Delegates.observable(bKV!!.getBoolean("isAppCrash", false)) { _, _, newValue ->
        bKV!!.encode("isAppCrash", newValue)
    }
    var locateInclusionSpacing: Int by Delegates.observable(bKV!!.getInt("locateInclusionSpacing", 30)) { _, _, newValue ->
        bKV!!.encode("locateInclusionSpacing", newValue)
    }
    /**
     * Reads processStartTime back from BKV on every call instead of using the property, so it
     * reflects whatever was last written to that key. For example, a stored 10_000 read at 16_000
     * gives 6_000, which passes the 5 * 1000 threshold in updateKV.
     */
    val appRunTime: Long
        get() {
            return SystemClock.elapsedRealtime() - BKV!!.decodeLong("processStartTime")
        }
    var forcedUpdateEnable: Boolean by Delegates.observable(bKV!!.getBoolean("forcedUpdateEnable", false)) { _, _, newValue ->
        bKV!!.encode("forcedUpdateEnable", newValue)
    }

    /**
     * The map values are mutable lists. updateKV walks every list in the map for every changed
     * key, so the map key does not filter which changes a listener receives.
     */
    private val updateKeyEventListenerslist = ConcurrentHashMap<String, MutableList<(String, Any, Any, String?, String) -> Unit>>()
    /**
     * Listeners here receive only the storage key, the keyName and the property name, not the old
     * or new values.
     */
    private val updateKeyUpEventListenerslist = ConcurrentHashMap<String, MutableList<(String, String?, String) -> Unit>>()
    /**
     * Called by the authorized and appFontSize observers. Every call stamps updateKeyMap2. Only a
     * changed value is encoded, stamped in updateKeySuccessMap, passed to both listener maps and
     * logged.
     */
    fun updateKV(property: KProperty<*>, oldValue: Any, newValue: Any, keyName: String? = null) {
        // For example, property sendTitle with keyName batteryReminder gives
        // batteryReminder.sendTitle. A null or empty keyName uses the bare property name.
        val storageKey = if (keyName.isNullOrEmpty()) property.name else keyName + "." + property.name
        val nowTime = System.currentTimeMillis()
        // Stamped before the equality check, so assigning the same value still updates the time
        // returned by getUpdateKeyLastTime.
        updateKeyMap2[storageKey] = nowTime
        try {
            // != uses equals, so a new String equal to the old one counts as unchanged, and none
            // of the steps below run.
            if (oldValue != newValue) {
                // Each branch picks the matching encode overload. Any other type is stored as its
                // toString(), so it reads back as a String rather than as the original type.
                when (newValue) {
                    is String -> BKV!!.encode(storageKey, newValue)
                    is Int -> BKV!!.encode(storageKey, newValue)
                    is Long -> BKV!!.encode(storageKey, newValue)
                    is Boolean -> BKV!!.encode(storageKey, newValue)
                    is Float -> BKV!!.encode(storageKey, newValue)
                    is Double -> BKV!!.encode(storageKey, newValue)
                    is ByteArray -> BKV!!.encode(storageKey, newValue)
                    else -> BKV!!.encode(storageKey, newValue.toString())
                }
                // Reached only if encode did not throw. A throwing encode jumps straight to the
                // outer catch, so no listener is called for that update.
                updateKeySuccessMap[storageKey] = nowTime
                // Iterates over every listener list regardless of its map key, calling each
                // listener with the storage key, the old and new values, the keyName and the bare
                // property name.
                updateKeyEventListenerslist.forEach { (_, lis) ->
                    lis.forEach {
                        try {
                            it(storageKey, oldValue, newValue, keyName, property.name)
                        } catch (e: Exception) {
                            if (excludeKV.contains(storageKey)) {
                                //少打印
                                XLOG_ReadyTickSendLog("[updateKV @updateKeyEventListener]", e)
                                // forEach is inline, so this return exits updateKV itself, not
                                // just the lambda. For this update the remaining listeners, the
                                // up-listeners and the log line are all skipped.
                                return
                            } else {
                                XLOG_ReadyTickSendLog(
                                    "[updateKV @updateKeyEventListener]" +
                                            "    property: $storageKey " +
                                            "oldValue: $oldValue " +
                                            "newValue: $newValue", e
                                )
                            }
                        }
                    }
                }
                // Runs after the value listeners, so these listeners see a value that has already
                // been encoded.
                updateKeyUpEventListenerslist.forEach { (_, lis) ->
                    lis.forEach {
                        try {
                            it(storageKey, keyName, property.name)
                        } catch (e: Exception) {
                            // Unlike the branch above, there is no return here, so one failing
                            // listener for an excluded key does not stop the others.
                            if (excludeKV.contains(storageKey)) {
                                //少打印
                                XLOG_ReadyTickSendLog("[updateKV @updateKeyEventListener]", e)
                            } else {
                                XLOG_ReadyTickSendLog(
                                    "[updateKV @updateKeyUpEventListenerslist]" +
                                            "    property: $storageKey ", e
                                )
                            }
                        }
                    }
                }
                //排除记record
                if (!excludeKV.contains(storageKey)) {
                    // Keys that contain SNname or MacAddress in any letter case have both values
                    // passed through macMask before logging. For example,
                    // autoConnectDeviceMacAddress matches and deviceSN does not.
                    if (Regex("SNname|MacAddress", RegexOption.IGNORE_CASE).containsMatchIn(storageKey)) {
                        // Logs only when BXLogInitOK.get() is true and appRunTime exceeds 5 * 1000
                        // = 5000 ms, so changes made in the first seconds after start are not
                        // logged.
                        if (BXLogInitOK.get() && appRunTime > 5 * 1000) XLog.i(
                            "updateKV %s",
                            "property: $storageKey oldValue: ${macMask(oldValue.toString())} newValue: ${macMask(newValue.toString())}"
                        )
                    } else if (BXLogInitOK.get() && appRunTime > 5 * 1000) XLog.i(
                        "updateKV %s",
                        "property: $storageKey oldValue: $oldValue newValue: $newValue"
                    )
                }
            }
        } catch (e: Exception) {
            // Excluded keys are dropped silently here, so a failing write for such a key leaves no
            // log entry. The updateKeyMap2 stamp made before the try stays in place.
            if (!excludeKV.contains(storageKey)) {
                XLOG_ReadyTickSendLog(
                    "updateKV property: ${storageKey} oldValue: ${oldValue} newValue: ${newValue}",
                    e
                )
            }
        }
    }

    /**
     * Persists the last time the device was seen, logs the loss, starts positioning, then
     * publishes the heartbeat event. It does not itself check whether the device is gone.
     */
    fun sendSignalGone() {
        // Copies the in-memory snapshot into the stored property, so the time survives a restart.
        lastDeviceBluetoothExistTime = lastDeviceBluetoothExistTimeTemp.get()
        if (BXLogInitOK.get()) {
            XLog.i("sendDeviceHeartbeat %s", "设备心跳丢失")
        }
        IpcMain.appCommand.startPositioning()
        // The last two arguments are the last-seen time and the time elapsed since then: last seen
        // at 1_000_000 and now 1_250_000 gives 250_000. The label is "name (SN)" when a device
        // name is set, otherwise just the SN.
        LiveEvent.sendDeviceHeartbeatEvent(
            macAddress,
            if (BmsInfoMainConfig.userDeviceName.isNotEmpty()) "${BmsInfoMainConfig.userDeviceName} (${BmsInfoMainConfig.deviceSN})" else BmsInfoMainConfig.deviceSN,
            lastDeviceBluetoothExistTimeTemp.get(),
            System.currentTimeMillis() - lastDeviceBluetoothExistTimeTemp.get()
        )
    }

    // 心跳消抖，超过消失间隔仍未检测到目标设备时发送信号丢失
    fun sendDeviceHeartbeat() {
        // Captured before the Shake.isset call, so the block passed to it stores the time of this
        // check rather than the time the block runs.
        val checkTime = System.currentTimeMillis()
        // When Shake.isset returns true the method stops here. The block is the only place in this
        // method that updates lastDeviceBluetoothExistTimeTemp, and the window argument is 500 +
        // 700 = 1200.
        if (Shake.isset("sendDeviceHeartbeat", 500 + 700) {
                lastDeviceBluetoothExistTimeTemp.set(checkTime)
            }) {
            return
        }
        // Scheduled 3000 ms earlier than the disappear interval in seconds, e.g. 10 gives 7000.
        Shake.setRep(
            "lastDeviceBluetoothExistTime::",
            bmsDisappearIntervalTime * 1000 - 3000
        ) {
            // Signal loss is reported only when the callback receives false. A true result does
            // nothing and leaves the stored last-seen time as it was.
            isTargetDeviceNearby(macAddress) { near ->
                if (!near) {
                    sendSignalGone()
                }
            }
        }
    }


    /**
     * Runs after every property initializer above, so the values assigned here replace those
     * initial ones.
     */
    init {
        // AtomicLong(0L) holds the same value as the AtomicLong() from the declaration, but the
        // field now refers to a new object.
        bluetoothDiscoveryTimeoutOnce = AtomicLong(0L)
        // Recreating Position and Debug makes each of them reread its keys from the store at this
        // point.
        position = Position()
        _debug = Debug()

        // Restore the saved device: the auto-connect device wins, else the last used MAC address and SN
        runCatching {
            // Time since boot (as processStartDuration and appRunTime read it), written on every
            // construction, so it overwrites the previous start time.
            processStartTime = SystemClock.elapsedRealtime()
            // The same key is read twice, once to test it and once to assign it, with ?: ""
            // guarding against a null second read.
            val autoConnectMacAddress = bKV!!.getString("autoConnectDeviceMacAddress", "")
            if (!autoConnectMacAddress.isNullOrEmpty()) {
                // The auto-connect values overwrite both BmsInfoMainConfig fields and are written
                // straight to the macAddress and deviceSN keys with bKV.encode. This bypasses the
                // macAddress and deviceSN properties, which keep the values they read earlier.
                BmsInfoMainConfig.macAddress = bKV!!.getString("autoConnectDeviceMacAddress", "") ?: ""
                BmsInfoMainConfig.deviceSN = bKV!!.getString("autoConnectDeviceSNname", "") ?: ""
                bKV!!.encode("macAddress", BmsInfoMainConfig.macAddress)
                bKV!!.encode("deviceSN", BmsInfoMainConfig.deviceSN)
            }
            // Runs only when no auto-connect MAC was applied and BmsInfoMainConfig holds no MAC. A
            // MAC already in BmsInfoMainConfig is left untouched.
            if (BmsInfoMainConfig.macAddress.isEmpty()) {
                val savedMacAddress = bKV!!.getString("macAddress", "")
                // deviceSN is restored together with the MAC even if the saved SN is empty, so an
                // empty saved SN overwrites any SN already in BmsInfoMainConfig.
                if (!savedMacAddress.isNullOrEmpty()) {
                    BmsInfoMainConfig.macAddress = bKV!!.getString("macAddress", "") ?: ""
                    BmsInfoMainConfig.deviceSN = bKV!!.getString("deviceSN", "") ?: ""
                }
            }
        }.exceptionOrNull()?.let { XLOG_ReadyTickSendLog("init-bKV", it) }

        // Seeds the snapshot with the persisted last-seen time. Until the Shake block stores a
        // newer time, sendSignalGone reports this earlier value.
        lastDeviceBluetoothExistTimeTemp = AtomicLong(bKV!!.getLong("lastDeviceBluetoothExistTime", 0L))

        // Replaces the list from the declaration. updateKV compares it against the full storage
        // key by exact string match, so an entry such as token matches only a storage key that is
        // exactly token.
        excludeKV = listOf(
            "registrationCode", "abnormalQualification", "registrationUser",
            "token", "account", "sendAccount", "locationName", "locationAddress", "webHookUrl",
            "AMAPpositioningLatitude", "AMAPpositioningLongitude", "TXpositioningLatitude",
            "TXpositioningLongitude", "urlWX", "detectUpdateAppVersion"
        )
    }

    /**
     * Debug flags are kept under keys of the form keyName.flag, for example keyName._DEBUG_SW_MAC.
     * Every instance built with the default keyName shares the same stored flags, though each
     * holds its own in-memory copy.
     */
    class Debug(keyName: String = "fdd88b") {
        /**
         * 是否在DEBUG模式
         */
        var isDebug: Boolean by Delegates.observable(getBKV()!!.getBoolean("$keyName.isDebug", false)) { _, _, newValue ->
            getBKV()!!.putBoolean("$keyName.isDebug", newValue)
        }

        /**
         * The level name is stored as text; level_2 turns it into a priority.
         */
        var level: String by Delegates.observable(getBKV()!!.getString("$keyName.Level", "INFO") ?: "INFO") { _, _, newValue ->
            getBKV()!!.putString("$keyName.Level", newValue)
        }

        val level_2: Int
            get() {
                // Matching happens after uppercase(Locale.ROOT), so "warn" gives Log.WARN. ALL
                // maps to Int.MIN_VALUE and NONE to Int.MAX_VALUE, and any unknown name falls back
                // to Log.ERROR.
                return when (level.uppercase(Locale.ROOT)) {
                    "VERBOSE" -> Log.VERBOSE
                    "DEBUG" -> Log.DEBUG
                    "INFO" -> Log.INFO
                    "WARN" -> Log.WARN
                    "ERROR" -> Log.ERROR
                    "ALL" -> Int.MIN_VALUE
                    "NONE" -> Int.MAX_VALUE
                    else -> Log.ERROR
                }
            }

        /**
         * 蓝牙调试
         */
        var _DEBUG_DEBUG_BT: Boolean by Delegates.observable(getBKV()!!.getBoolean("$keyName._DEBUG_DEBUG_BT", false)) { _, _, newValue ->
            getBKV()!!.putBoolean("$keyName._DEBUG_DEBUG_BT", newValue)
        }

        /**
         * 心跳包向APP发起
         */
        var _____DEBUG_PING_APP_HEARTBEAT: Boolean by Delegates.observable(getBKV()!!.getBoolean("$keyName._____DEBUG_PING_APP_HEARTBEAT", false)) { _, _, newValue ->
            getBKV()!!.putBoolean("$keyName._____DEBUG_PING_APP_HEARTBEAT", newValue)
        }

        /**
         * Requires both isDebug and the heartbeat flag. With isDebug false, the stored heartbeat
         * flag is ignored.
         */
        fun isPingAppHeartbeat() : Boolean {
            if (!this.isDebug) return false
            return _____DEBUG_PING_APP_HEARTBEAT
        }

        /**
         * 不连接BMS模块
         */
        var _DEBUG_NO_BMS_CONNECT: Boolean by Delegates.observable(getBKV()!!.getBoolean("$keyName._DEBUG_NO_BMS_CONNECT", false)) { _, _, newValue ->
            getBKV()!!.putBoolean("$keyName._DEBUG_NO_BMS_CONNECT", newValue)
        }

        /**
         * 不查询BMS基本信息
         */
        var _DEBUG_NO_BMS_QUERY: Boolean by Delegates.observable(getBKV()!!.getBoolean("$keyName._DEBUG_NO_BMS_QUERY", false)) { _, _, newValue ->
            getBKV()!!.putBoolean("$keyName._DEBUG_NO_BMS_QUERY", newValue)
        }

        /**
         * isRs485NextChargeTag reads this flag together with the debug key check.
         */
        var _DEBUG_AUTO_BMS_BATTERY_CHARGE_FINISH: Boolean by Delegates.observable(
            getBKV()!!.getBoolean(
                "$keyName._DEBUG_AUTO_BMS_BATTERY_CHARGE_FINISH",
                false
            )
        ) { _, _, newValue ->
            getBKV()!!.putBoolean("$keyName._DEBUG_AUTO_BMS_BATTERY_CHARGE_FINISH", newValue)
        }

        /**
         * 浮窗标志
         */
        var _DEBUG_IS_FLOATING_FLAG: Boolean by Delegates.observable(getBKV()!!.getBoolean("$keyName._DEBUG_IS_FLOATING_FLAG", false)) { _, _, newValue ->
            getBKV()!!.putBoolean("$keyName._DEBUG_IS_FLOATING_FLAG", newValue)
        }

        /**
         * 仅测试，显示热功能
         */
        var _DEBUG_SHOW_THERMAL_FUNCTION: Boolean by Delegates.observable(getBKV()!!.getBoolean("$keyName._DEBUG_SHOW_THERMAL_FUNCTION", false)) { _, _, newValue ->
            getBKV()!!.putBoolean("$keyName._DEBUG_SHOW_THERMAL_FUNCTION", newValue)
        }

        /**
         * 忽略风险授权
         */
        var _DEBUG_IGNORE_RISK_AUTHORIZATION: Boolean by Delegates.observable(getBKV()!!.getBoolean("$keyName._DEBUG_IGNORE_RISK_AUTHORIZATION", false)) { _, _, newValue ->
            getBKV()!!.putBoolean("$keyName._DEBUG_IGNORE_RISK_AUTHORIZATION", newValue)
        }

        /**
         * 禁止/忽略更新中断
         */
        var _DEBUG_IGNORE_UPDATE_STALLED: Boolean by Delegates.observable(getBKV()!!.getBoolean("$keyName._DEBUG_IGNORE_UPDATE_STALLED", false)) { _, _, newValue ->
            getBKV()!!.putBoolean("$keyName._DEBUG_IGNORE_UPDATE_STALLED", newValue)
        }

        /**
         * True only when this flag is on and bConfig.isDebugKKkey() also returns true.
         */
        val isRs485NextChargeTag: Boolean get() {
            if(_DEBUG_AUTO_BMS_BATTERY_CHARGE_FINISH){
                // bConfig is consulted only when the flag is set.
                if(bConfig.isDebugKKkey()){
                    return true
                }
            }
            return false
        }

        /**
         * 没有蓝牙环境下的修正
         */
        var _DEBUG_NO_BT_ENV_CORRECTION: Boolean by Delegates.observable(getBKV()!!.getBoolean("$keyName._DEBUG_NO_BT_ENV_CORRECTION", false)) { _, _, newValue ->
            getBKV()!!.putBoolean("$keyName._DEBUG_NO_BT_ENV_CORRECTION", newValue)
        }

        /**
         * 不连接BMS模块时使用的BMS型号名字
         */
        var _DEBUG_SUB_NAME: String by Delegates.observable(getBKV()!!.getString("$keyName._DEBUG_NO_BMS_INFO_SUB_NAME", "") ?: "") { _, _, newValue ->
            getBKV()!!.putString("$keyName._DEBUG_NO_BMS_INFO_SUB_NAME", newValue)
        }

        var _DEBUG_UNCONDITIONAL_ROUYE_NAME: String by Delegates.observable(getBKV()!!.getString("$keyName._DEBUG_UNCONDITIONAL_ROUYE_NAME", "") ?: "") { _, _, newValue ->
            getBKV()!!.putString("$keyName._DEBUG_UNCONDITIONAL_ROUYE_NAME", newValue)
        }

        var _DEBUG_UP_URL: String by Delegates.observable(getBKV()!!.getString("$keyName._DEBUG_UP_URL", "") ?: "") { _, _, newValue ->
            getBKV()!!.putString("$keyName._DEBUG_UP_URL", newValue)
        }

        /**
         * 硬件序列号
         */
        var _DEBUG_SN_NAME: String by Delegates.observable(getBKV()!!.getString("$keyName._DEBUG_SN_NAME", "") ?: "") { _, _, newValue ->
            getBKV()!!.putString("$keyName._DEBUG_SN_NAME", newValue)
        }

        /**
         * 替换SOFTWARE FIRMWARE MAC地址
         */
        var _DEBUG_SW_MAC: String by Delegates.observable(getBKV()!!.getString("$keyName._DEBUG_SW_MAC", "") ?: "") { _, _, newValue ->
            getBKV()!!.putString("$keyName._DEBUG_SW_MAC", newValue)
        }
    }

    /** 保活设置 */
    class KeepAlive {
        /**
         * KeepAlive keys carry no prefix, except the floating indicator keys below. Each value is
         * read once in the constructor and written back with putString, putBoolean, putInt or
         * putFloat on assignment.
         */
        var floatingBallStyleKA: String by Delegates.observable(
            BKV!!.getString("floatingBallStyleKA", "正常") ?: "正常"
        ) { _, _, newValue ->
            BKV!!.putString("floatingBallStyleKA", newValue)
        }
        var floatingStyleShowFrameKA: Boolean by Delegates.observable(
            BKV!!.getBoolean("floatingStyleShowFrameKA", true)
        ) { _, _, newValue ->
            BKV!!.putBoolean("floatingStyleShowFrameKA", newValue)
        }
        var floatingisShowCurrentKA: Boolean by Delegates.observable(
            BKV!!.getBoolean("floatingisShowCurrentKA", false)
        ) { _, _, newValue ->
            BKV!!.putBoolean("floatingisShowCurrentKA", newValue)
        }
        var allowsBackgroundKA: Boolean by Delegates.observable(
            BKV!!.getBoolean("AllowsBackgroundKA", false)
        ) { _, _, newValue ->
            BKV!!.putBoolean("AllowsBackgroundKA", newValue)
        }
        var ignoreBatteryOptimizationKA: Boolean by Delegates.observable(
            BKV!!.getBoolean("IgnoreBatteryOptimizationKA", false)
        ) { _, _, newValue ->
            BKV!!.putBoolean("IgnoreBatteryOptimizationKA", newValue)
        }
        var statusBarDisplayKA: Boolean by Delegates.observable(
            BKV!!.getBoolean("StatusBarDisplayKA", true)
        ) { _, _, newValue ->
            BKV!!.putBoolean("StatusBarDisplayKA", newValue)
        }
        var lockInRecentTasksKA: Boolean by Delegates.observable(
            BKV!!.getBoolean("LockInRecentTasksKA", false)
        ) { _, _, newValue ->
            BKV!!.putBoolean("LockInRecentTasksKA", newValue)
        }
        var EnableCactusEnhanceKA: Boolean by Delegates.observable(
            BKV!!.getBoolean("EnableCactusEnhanceKA", false)
        ) { _, _, newValue ->
            BKV!!.putBoolean("EnableCactusEnhanceKA", newValue)
        }
        /**
         * floatingBatteryIndicatorKAIsOpen below is a second, separate in-memory copy of this key.
         * Setting one writes the key but leaves the other property's value unchanged until a new
         * KeepAlive is built.
         */
        var floatingBatteryIndicatorKA: Boolean by Delegates.observable(
            BKV!!.getBoolean("FloatingBatteryIndicatorKA", false)
        ) { _, _, newValue ->
            BKV!!.putBoolean("FloatingBatteryIndicatorKA", newValue)
        }
        // Read from the same key as FloatingBatteryIndicatorKA
        var floatingBatteryIndicatorKAIsOpen: Boolean by Delegates.observable(
            BKV!!.getBoolean("FloatingBatteryIndicatorKA", false)
        ) { _, _, newValue ->
            BKV!!.putBoolean("FloatingBatteryIndicatorKA", newValue)
        }

        // Prefix of the floating battery indicator's keys
        val floatKeyName = "FloatingBatteryIndicator"
        /**
         * floatKeyName is declared above these properties because initializers run in declaration
         * order. Moved below them, it would still be null when they read their keys.
         */
        var floatingAutoHideTime: Int by Delegates.observable(
            BKV!!.getInt("$floatKeyName.floatingAutoHideTime", 10)
        ) { _, _, newValue ->
            BKV!!.putInt("$floatKeyName.floatingAutoHideTime", newValue)
        }
        var floatingY: Int by Delegates.observable(
            BKV!!.getInt("$floatKeyName.floatingY", 0)
        ) { _, _, newValue ->
            BKV!!.putInt("$floatKeyName.floatingY", newValue)
        }
        var floatingX: Int by Delegates.observable(
            BKV!!.getInt("$floatKeyName.floatingX", 0)
        ) { _, _, newValue ->
            BKV!!.putInt("$floatKeyName.floatingX", newValue)
        }
        var floatingSize: Int by Delegates.observable(
            BKV!!.getInt("$floatKeyName.floatingSize", 39)
        ) { _, _, newValue ->
            BKV!!.putInt("$floatKeyName.floatingSize", newValue)
        }
        var floatingAlpha: Float by Delegates.observable(
            BKV!!.getFloat("$floatKeyName.floatingAlpha", 0.8f)
        ) { _, _, newValue ->
            BKV!!.putFloat("$floatKeyName.floatingAlpha", newValue)
        }

        var HighPriorityStatusBarKA: Boolean by Delegates.observable(
            BKV!!.getBoolean("HighPriorityStatusBarKA", false)
        ) { _, _, newValue ->
            BKV!!.putBoolean("HighPriorityStatusBarKA", newValue)
        }
    }

    /**
     * Mail settings are kept under keys prefixed with theKey, for example Mail.host. theKey must
     * stay declared first so that it is set before the initializers below read it.
     */
    class Mail {
        val theKey = "Mail"

        // Each setting is loaded from BKV and written back whenever it changes
        var token: String by Delegates.observable(BKV!!.getString("$theKey.token", "") ?: "") { _, _, newValue ->
            BKV!!.encode("$theKey.token", newValue)
        }

        var account: String by Delegates.observable(BKV!!.getString("$theKey.account", "") ?: "") { _, _, newValue ->
            BKV!!.encode("$theKey.account", newValue)
        }

        var sendAccount: String by Delegates.observable(BKV!!.getString("$theKey.sendAccount", "") ?: "") { _, _, newValue ->
            BKV!!.encode("$theKey.sendAccount", newValue)
        }

        var host: String by Delegates.observable(BKV!!.getString("$theKey.host", "") ?: "") { _, _, newValue ->
            BKV!!.encode("$theKey.host", newValue)
        }

        var port: Int by Delegates.observable(BKV!!.getInt("$theKey.port", 0)) { _, _, newValue ->
            BKV!!.encode("$theKey.port", newValue)
        }

        var isSSL: Boolean by Delegates.observable(BKV!!.getBoolean("$theKey.isSSL", false)) { _, _, newValue ->
            BKV!!.encode("$theKey.isSSL", newValue)
        }

        /**
         * This list is not persisted. channel is never checked against it, so any stored string is
         * accepted; its default is the list's first entry.
         */
        var channelList = listOf(
            "腾讯",
            "网易",
            "运营商",
            "微软"
        )
        var channel: String by Delegates.observable(BKV!!.getString("$theKey.channel", "腾讯") ?: "腾讯") { _, _, newValue ->
            BKV!!.encode("$theKey.channel", newValue)
        }
    }

    // Positioning settings, loaded from MMKV and written back whenever they change.
    class Position {
        /**
         * The prefix for every Position key, for example Position.locationName. It must stay above
         * the properties that use it.
         */
        val keyName = "Position"

        var lastPositioningTime: Long by Delegates.observable(BKV!!.getLong("$keyName.lastPositioningTime", 0L)) { _, _, newValue ->
            BKV!!.encode("$keyName.lastPositioningTime", newValue)
        }
        var positioningLeastInterval: Long by Delegates.observable(BKV!!.getLong("$keyName.positioningLeastInterval", 180000L)) { _, _, newValue ->
            BKV!!.encode("$keyName.positioningLeastInterval", newValue)
        }
        /**
         * Coordinates are Floats that default to 0F for each of the three sources, so an unset
         * position reads as 0,0.
         */
        var GPSpositioningLongitude: Float by Delegates.observable(BKV!!.getFloat("$keyName.GPSpositioningLongitude", 0F)) { _, _, newValue ->
            BKV!!.encode("$keyName.GPSpositioningLongitude", newValue)
        }
        var GPSpositioningLatitude: Float by Delegates.observable(BKV!!.getFloat("$keyName.GPSpositioningLatitude", 0F)) { _, _, newValue ->
            BKV!!.encode("$keyName.GPSpositioningLatitude", newValue)
        }
        var TXpositioningLongitude: Float by Delegates.observable(BKV!!.getFloat("$keyName.TXpositioningLongitude", 0F)) { _, _, newValue ->
            BKV!!.encode("$keyName.TXpositioningLongitude", newValue)
        }
        var TXpositioningLatitude: Float by Delegates.observable(BKV!!.getFloat("$keyName.TXpositioningLatitude", 0F)) { _, _, newValue ->
            BKV!!.encode("$keyName.TXpositioningLatitude", newValue)
        }
        var AMAPpositioningLongitude: Float by Delegates.observable(BKV!!.getFloat("$keyName.AMAPpositioningLongitude", 0F)) { _, _, newValue ->
            BKV!!.encode("$keyName.AMAPpositioningLongitude", newValue)
        }
        var AMAPpositioningLatitude: Float by Delegates.observable(BKV!!.getFloat("$keyName.AMAPpositioningLatitude", 0F)) { _, _, newValue ->
            BKV!!.encode("$keyName.AMAPpositioningLatitude", newValue)
        }

        var locationName: String by Delegates.observable(BKV!!.getString("$keyName.locationName", "") ?: "") { _, _, newValue ->
            BKV!!.encode("$keyName.locationName", newValue)
        }
        var locationAddress: String by Delegates.observable(BKV!!.getString("$keyName.locationAddress", "") ?: "") { _, _, newValue ->
            BKV!!.encode("$keyName.locationAddress", newValue)
        }

        var isAllowAutonaviLocate: Boolean by Delegates.observable(BKV!!.getBoolean("$keyName.isAllowAutonaviLocate", true)) { _, _, newValue ->
            BKV!!.encode("$keyName.isAllowAutonaviLocate", newValue)
        }
        var isAllowTencentLocate: Boolean by Delegates.observable(BKV!!.getBoolean("$keyName.isAllowTencentLocate", true)) { _, _, newValue ->
            BKV!!.encode("$keyName.isAllowTencentLocate", newValue)
        }
        var isAllowBaiduLocate: Boolean by Delegates.observable(BKV!!.getBoolean("$keyName.isAllowBaiduLocate", true)) { _, _, newValue ->
            BKV!!.encode("$keyName.isAllowBaiduLocate", newValue)
        }

        var isShowHelpDocument: Boolean by Delegates.observable(BKV!!.getBoolean("$keyName.isShowHelpDocument", true)) { _, _, newValue ->
            BKV!!.encode("$keyName.isShowHelpDocument", newValue)
        }

        var maxHistoryLength: Int by Delegates.observable(BKV!!.getInt("$keyName.maxHistoryLength", 1000)) { _, _, newValue ->
            BKV!!.encode("$keyName.maxHistoryLength", newValue)
        }
    }

    /**
     * Settings for the push channel under the PushPushAdd prefix, plus two lookups that translate
     * response codes and channel names.
     */
    class PushPushAdd{

        val theKey = "PushPushAdd"

        /**
         * Maps a numeric response code to a message. Any code not listed, for example 201, gives
         * the unknown-error text.
         */
        fun codeSuccess(code: Int): String =
            when(code){
                200->"执行成功"
                302->"未登录"
                401->"请求未授权(排除开放接口功能是否启用)"
                403->"请求IP未授权(开放接口中排除是否将请求IP加入到白名单中)"
                404->"找不到服务器"
                500->"系统异常，请稍后再试"
                600->"数据异常，操作失败"
                805->"无权查看"
                888->"积分不足，需要充值"
                900->"用户账号使用受限(请求次数过多，停止继续请求)"
                903->"无效的用户令牌(发送消息使用的token不正确)"
                905->"账户未进行实名认证(实名认证后即可发送消息)"
                909-> "服务端验证错误（具体查看返回内容）"
                else-> "未知错误"
            }

        // Persisted in MMKV under "<theKey>.token"
        var token: String by Delegates.observable(BKV!!.getString("$theKey.token", "") ?: "") { _, _, newValue ->
            BKV!!.encode("$theKey.token", newValue)
        }

        // 推送服务地址，替换请求地址中的 hhoy://www.pushplus.plus（测试时指向本机）
        var server: String by Delegates.observable(BKV!!.getString("$theKey.server", "hhoy://www.pushplus.plus") ?: "hhoy://www.pushplus.plus") { _, _, newValue ->
            BKV!!.encode("$theKey.server", newValue)
        }

        // Maps a channel display name (or the current channel when null) to its API key
        fun channelKey(customChannel: String? = null) : String = when(customChannel ?: channel){
            "公众号" ->"wechat"
            "HOOK"->"webhook"
            "微应用"->"cp"
            "邮件"->"mail"
            "短信"->"sms"
            else -> "wechat"
        }

        // Persisted in MMKV under "<theKey>.channel"
        var channel: String by Delegates.observable(BKV!!.getString("$theKey.channel", "公众号") ?: "公众号") { _, _, newValue ->
            BKV!!.encode("$theKey.channel", newValue)
        }

        /**
         * Display names in the order they are offered. Each has its own branch in channelKey, and
         * an unknown name falls back to wechat just as 公众号 does. For example, channelKey("邮件")
         * gives mail, and channelKey() with the default channel gives wechat.
         */
        var channelList = listOf("公众号", "HOOK", "微应用", "邮件", "短信")
    }

    /**
     * Per-reminder delivery switches, all defaulting to false. keyName becomes the key prefix, so
     * the regularReminder instance in BatteryReminder stores its PushPlus flag under
     * batteryReminder.regularReminder.PushPlus.
     */
    class PushMethod(val keyName: String){

        var pushPlus: Boolean by Delegates.observable(BKV!!.getBoolean("$keyName.PushPlus", false)) { _, _, newValue ->
            BKV!!.encode("$keyName.PushPlus", newValue)
        }

        var weComRobot: Boolean by Delegates.observable(BKV!!.getBoolean("$keyName.WeComRobot", false)) { _, _, newValue ->
            BKV!!.encode("$keyName.WeComRobot", newValue)
        }

        var webHOOK: Boolean by Delegates.observable(BKV!!.getBoolean("$keyName.WebHOOK", false)) { _, _, newValue ->
            BKV!!.encode("$keyName.WebHOOK", newValue)
        }

        var phoneVibration: Boolean by Delegates.observable(BKV!!.getBoolean("$keyName.PhoneVibration", false)) { _, _, newValue ->
            BKV!!.encode("$keyName.PhoneVibration", newValue)
        }

        var phoneFlash: Boolean by Delegates.observable(BKV!!.getBoolean("$keyName.PhoneFlash", false)) { _, _, newValue ->
            BKV!!.encode("$keyName.PhoneFlash", newValue)
        }

        var emailPush: Boolean by Delegates.observable(BKV!!.getBoolean("$keyName.EmailPush", false)) { _, _, newValue ->
            BKV!!.encode("$keyName.EmailPush", newValue)
        }

        var bracelet: Boolean by Delegates.observable(BKV!!.getBoolean("$keyName.Bracelet", false)) { _, _, newValue ->
            BKV!!.encode("$keyName.Bracelet", newValue)
        } // 手环推送

        var alarmClock: Boolean by Delegates.observable(BKV!!.getBoolean("$keyName.AlarmClock", false)) { _, _, newValue ->
            BKV!!.encode("$keyName.AlarmClock", newValue)
        } // 闹钟

        var displaysBarrage: Boolean by Delegates.observable(BKV!!.getBoolean("$keyName.DisplaysBarrage", false)) { _, _, newValue ->
            BKV!!.encode("$keyName.DisplaysBarrage", newValue)
        } // 显示弹幕

        var broadcastMusic: Boolean by Delegates.observable(BKV!!.getBoolean("$keyName.BroadcastMusic", false)) { _, _, newValue ->
            BKV!!.encode("$keyName.BroadcastMusic", newValue)
        } // 播放音乐

        var notify: Boolean by Delegates.observable(BKV!!.getBoolean("$keyName.Notify", false)) { _, _, newValue ->
            BKV!!.encode("$keyName.Notify", newValue)
        }
    }

    /**
     * Web hook settings under the WebHook prefix. Reads use BKV!! and throw if BKV is null, while
     * writes use BKV?. and are skipped silently if BKV is null at that moment.
     */
    class WebHook {

        val theKey: String = "WebHook"

        /**
         * If getString returns null, the fallback is an empty string, not the template passed to
         * getString.
         */
        var webHookUrl: String by Delegates.observable(
            BKV!!.getString("$theKey.webHookUrl", "hhoy://xxx.xx/?message={{内容}}") ?: ""
        ) { _, _, newValue ->
            BKV?.encode("$theKey.webHookUrl", newValue)
        }


        var webHookType: String by Delegates.observable(
            BKV!!.getString("$theKey.webHookType", "GET") ?: "GET"
        ) { _, _, newValue ->
            BKV?.encode("$theKey.webHookType", newValue)
        }

        val webHookTypeList: List<String> = listOf("GET", "POST")


        /**
         * Declared before messageFormat because that initializer uses it. trimIndent strips the
         * common leading indentation and drops the blank first and last lines.
         */
        val defaultMessageObject =
            """
剩余电量： {{百分比}} %
当前状态： {{状态}}
当前电流： {{电流}} A
当前电压： {{电压}} V
剩余容量： {{容量}} AH
充电状态： {{电源}}
预计公里数： {{计公里}} KM
预计充电时长： {{充时长}} (依照历史数据)
电池信号强度： {{信号}}
        """.trimIndent()

        /**
         * Stored under WebHook.messageObject, not under messageFormat.
         */
        var messageFormat: String by Delegates.observable(
            BKV!!.getString("$theKey.messageObject", defaultMessageObject) ?: defaultMessageObject
        ) { _, _, newValue ->
            BKV?.encode("$theKey.messageObject", newValue)
        }


        var isJSON: Boolean by Delegates.observable(
            BKV!!.getBoolean("$theKey.isJSON", false)
        ) { _, _, newValue ->
            BKV?.encode("$theKey.isJSON", newValue)
        }


    }

    /**
     * Settings used by WorkWeChatMagManager, stored under the unprefixed keys urlWX, atAllWX and
     * messageTypeWX.
     */
    class WorkWeChat {


        var urlWX: String by Delegates.observable(
            BKV!!.getString("urlWX", "") ?: ""
        ) { _, _, newValue ->
            BKV?.encode("urlWX", newValue)
        }

        var atAllWX: Boolean by Delegates.observable(
            BKV!!.getBoolean("atAllWX", false)
        ) { _, _, newValue ->
            BKV?.encode("atAllWX", newValue)
        }
        var messageTypeWX: String by Delegates.observable(
            BKV!!.getString("messageTypeWX", "纯文本") ?: "纯文本"
        ) { _, _, newValue ->
            BKV?.encode("messageTypeWX", newValue)
        }


        /**
         * Builds a WorkWeChatMagManager for urlWX according to messageTypeWX. 卡片, 图片 and Markdown
         * all send with sendForMarkdown, and 纯文本 sends text. Any other stored type matches no
         * branch, so nothing is sent and callBack is never called.
         */
        fun sendTestMessageWX(callBack: (cmd: String?, e: Exception?) -> Unit) {

            when (messageTypeWX) {
                "卡片" -> {
                    val manager = WorkWeChatMagManager(urlWX)

                    manager.sendForMarkdown(callBack)
                }

                "图片" -> {
                    val manager = WorkWeChatMagManager(urlWX)

                    manager.sendForMarkdown(callBack)
                }

                "纯文本" -> {
                    val manager = WorkWeChatMagManager(urlWX)

                    // With atAllWX true the mention list is ["@all"]; otherwise null is passed
                    // rather than an empty list.
                    val atUserIdList: List<String>? = if (atAllWX) listOf("@all") else null
                    manager.sendForText(atUserIdList, callBack)

                }

                "Markdown" -> {
                    val manager = WorkWeChatMagManager(urlWX)

                    manager.sendForMarkdown(callBack)
                }

            }

        }
    }

    /**
     * Unlike the other settings classes, its observers go through the companion updateKV with
     * theKey, so only changed values are written and no timestamps or listeners are involved. For
     * sendTitle the key is batteryReminder.sendTitle, the same key it is read from.
     */
    class BatteryReminder {

        val theKey = "batteryReminder"

        var sendTitle: String by Delegates.observable(
            getBKV()!!.getString("$theKey.sendTitle", "\u60a8\u7684\u7535\u91cf\u63d0\u9192\u5df2\u89e6\u53d1") ?: ""
        ) { property, oldValue, newValue ->
            updateKV(property, oldValue, newValue, theKey)
        }

        /**
         * Four PushMethod groups, each under its own prefix, for example
         * batteryReminder.lowPowerReminder.Notify. These are plain vars, so assigning a new
         * PushMethod rereads its keys.
         */
        var regularReminder = PushMethod("$theKey.regularReminder")
        var lowPowerReminder = PushMethod("$theKey.lowPowerReminder")
        var chargingReminder = PushMethod("$theKey.chargingReminder")
        var abnormalReminder = PushMethod("$theKey.abnormalReminder")

        /**
         * Like sendTitle, this writes to batteryReminder.chargerConnectionTrigger only when the
         * value actually changes.
         */
        var chargerConnectionTrigger: Boolean by Delegates.observable(
            getBKV()!!.getBoolean("$theKey.chargerConnectionTrigger", false)
        ) { property, oldValue, newValue ->
            updateKV(property, oldValue, newValue, theKey)
        }

        var chargerDisconnectTrigger: Boolean by Delegates.observable(
            getBKV()!!.getBoolean("$theKey.chargerDisconnectTrigger", false)
        ) { property, oldValue, newValue ->
            updateKV(property, oldValue, newValue, theKey)
        }

        var chargedFullyChargedTrigger: Boolean by Delegates.observable(
            getBKV()!!.getBoolean("$theKey.chargedFullyChargedTrigger", false)
        ) { property, oldValue, newValue ->
            updateKV(property, oldValue, newValue, theKey)
        }

        var isLowBatteryPlaybackAudio: Boolean by Delegates.observable(
            getBKV()!!.getBoolean("$theKey.lowBatteryPlaybackAudio", true)
        ) { property, oldValue, newValue ->
            updateKV(property, oldValue, newValue, theKey)
        }

        var chargerAboutFillTrigger: Boolean by Delegates.observable(
            getBKV()!!.getBoolean("$theKey.chargerAboutFillTrigger", false)
        ) { property, oldValue, newValue ->
            updateKV(property, oldValue, newValue, theKey)
        }

        var heartbeatLoss: Boolean by Delegates.observable(
            getBKV()!!.getBoolean("$theKey.heartbeatLoss", false)
        ) { property, oldValue, newValue ->
            updateKV(property, oldValue, newValue, theKey)
        }
    }

    /**
     * Holds the static updateKV that nested classes such as BatteryReminder call. Nested classes
     * have no outer instance, so they cannot reach the instance version.
     */
    companion object {
        /**
         * Builds the key, then writes newValue only if it differs from oldValue. Unlike the
         * instance updateKV, it keeps no timestamps, calls no listeners and does not log.
         */
        fun updateKV(
            property: KProperty<*>,
            oldValue: Any,
            newValue: Any,
            keyName: String? = null
        ) {
            // An empty or a null keyName both mean the bare property name; otherwise the key is
            // keyName.property. For example, keyName batteryReminder and property heartbeatLoss
            // give batteryReminder.heartbeatLoss.
            val key = if (keyName == "")
                property.name
            else if (keyName == null) {
                property.name
            } else {
                "${keyName}.${property.name}"
            }
            try {
                // The type check chooses the encode overload. Types not listed are encoded as
                // toString(), so they read back as Strings.
                when (newValue) {
                    is String -> {
                        if (oldValue != newValue)
                            getBKV()!!.encode(key, newValue)
                    }

                    is Int -> {
                        if (oldValue != newValue)
                            getBKV()!!.encode(key, newValue)
                    }

                    is Long -> {
                        if (oldValue != newValue)
                            getBKV()!!.encode(key, newValue)
                    }

                    is Boolean -> {
                        if (oldValue != newValue)
                            getBKV()!!.encode(key, newValue)
                    }

                    is Float -> {
                        if (oldValue != newValue)
                            getBKV()!!.encode(key, newValue)
                    }

                    is Double -> {
                        if (oldValue != newValue)
                            getBKV()!!.encode(key, newValue)
                    }

                    is ByteArray -> {
                        // For a ByteArray, != compares references, so a new array with identical
                        // content still counts as changed and is written.
                        if (oldValue != newValue)
                            getBKV()!!.encode(key, newValue)
                    }

                    else -> {
                        if (oldValue != newValue)
                            getBKV()!!.encode(key, newValue.toString())
                    }
                }

            } catch (e: Exception) {
                // write failures are ignored
            }
        }
    }
}
