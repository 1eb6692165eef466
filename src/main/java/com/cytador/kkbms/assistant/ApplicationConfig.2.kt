package com.cytador.kkbms.assistant

import com.cytador.kkbms.assistant.util.XLOG_ReadyTickSendLog
import com.cytador.kkbms.assistant.util.mmkv.getIntSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.properties.Delegates

/**
 * Each persisted property below reads its start value from bKV once, when the object is built, and
 * writes every later assignment back under the same key. The observable callback fires on every
 * assignment, even when the value is unchanged. bKV must be non-null before construction or the
 * first initializer throws. Reads come from the in-memory value, so a key changed directly in bKV
 * later is not seen until a new instance is built.
 */
class ApplicationConfig(processStartDuration: Long) {

    /**
     * The default of 36 is used only when the key is absent. The unit is not fixed here.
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
     * Stored as a set of decimal strings, e.g. {3, 17} is written as {"3", "17"}. A missing key,
     * where getIntSet returns null, becomes an empty set.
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

    var isUserAgreedAgreement: Boolean by Delegates.observable(bKV!!.getBoolean("isUserAgreedAgreement", false)) { _, _, newValue ->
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
     * The '?:' repeats the default so the property stays non-null even if getString returns null.
     */
    var sendFlashMode: String by Delegates.observable(bKV!!.getString("sendFlashMode", "XXOOXXOO") ?: "XXOOXXOO") { _, _, newValue ->
        bKV!!.encode("sendFlashMode", newValue)
    }

    var sendVibrationMode: String by Delegates.observable(bKV!!.getString("sendVibrationMode", "==--==____==--==") ?: "==--==____==--==") { _, _, newValue ->
        bKV!!.encode("sendVibrationMode", newValue)
    }

    var isDisableSensitiveAuthorizations: Boolean by Delegates.observable(bKV!!.getBoolean("isDisableSensitiveAuthorizations", false)) { _, _, newValue ->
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
     * The default holds five entries separated by '|'. A stored value replaces the whole string,
     * and the '?:' fallback only applies when getString returns null.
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

    var hazardAuthorizationScore: Int by Delegates.observable(bKV!!.getInt("hazardAuthorizationScore", 85)) { _, _, newValue ->
        bKV!!.encode("hazardAuthorizationScore", newValue)
    }

    private val updateKeyMap = ConcurrentHashMap<String, Long>()

    private val updateKeySuccessMap = ConcurrentHashMap<String, Long>()

    private val updateKeyEventListenerslist = ConcurrentHashMap<String, List<(String, Any?, Any?, String, String) -> Unit>>()

    private val updateKeyUpEventListenerslist = ConcurrentHashMap<String, List<(String, String, String) -> Unit>>()

    /**
     * The sub-configs from here down are plain fields and are not written to bKV by this class.
     * Assigning a new instance replaces it in memory only.
     */
    var webHook: WebHook = WebHook()

    var mail: Mail = Mail()

    var reminder: BatteryReminder = BatteryReminder()

    var keepAlive: KeepAlive = KeepAlive()

    var workWeChat: WorkWeChat = WorkWeChat()

    var pushPush: PushPushAdd = PushPushAdd()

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

    /**
     * -1 is what a read returns when nothing has been stored under this key.
     */
    var DATABASE_HELPER_VERSION: Int by Delegates.observable(bKV!!.getInt("DATABASE_HELPER_VERSION", -1)) { _, _, newValue ->
        bKV!!.encode("DATABASE_HELPER_VERSION", newValue)
    }

    var isPrivacyMode: Boolean by Delegates.observable(bKV!!.getBoolean("isPrivacyMode", false)) { _, _, newValue ->
        bKV!!.encode("isPrivacyMode", newValue)
    }

    /**
     * The storage key differs from the property name. Renaming the key would drop values already
     * saved under the old one.
     */
    var abnormalQualification: Boolean by Delegates.observable(bKV!!.getBoolean("BatteryDataLoggingAnomalousInvolvement", false)) { _, _, newValue ->
        bKV!!.encode("BatteryDataLoggingAnomalousInvolvement", newValue)
    }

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

    var isHistoryRecordArea: Boolean by Delegates.observable(bKV!!.getBoolean("isHistoryBufferArea", true)) { _, _, newValue ->
        bKV!!.encode("isHistoryBufferArea", newValue)
    }

    var publicIp: String by Delegates.observable(bKV!!.getString("publicIp", "") ?: "") { _, _, newValue ->
        bKV!!.encode("publicIp", newValue)
    }

    /**
     * Property initializers above run before this block, in declaration order. So macAddress and
     * deviceSN already hold the stored values before the restore below rewrites those keys.
     */
    init {
        bluetoothDiscoveryTimeoutOnce = AtomicLong(0L)
        position = Position()
        _debug = Debug()

        // Restore the saved device: the auto-connect device wins, else the last used MAC address and SN
        runCatching {
            // This is wall-clock milliseconds, written on every construction, so it overwrites the
            // previous start time.
            bKV!!.encode("processStartTime", System.currentTimeMillis())
            val autoConnectMacAddress = bKV!!.getString("autoConnectDeviceMacAddress", "")
            // An auto-connect device takes priority. When present, its MAC and SN are copied over
            // and also written under the plain macAddress/deviceSN keys.
            if (!autoConnectMacAddress.isNullOrEmpty()) {
                BmsInfoMainConfig.macAddress = bKV!!.getString("autoConnectDeviceMacAddress", "") ?: ""
                BmsInfoMainConfig.deviceSN = bKV!!.getString("autoConnectDeviceSNname", "") ?: ""
                // These calls write straight to bKV, not through the observable properties, so
                // this instance's macAddress and deviceSN keep their earlier values until it is
                // rebuilt.
                bKV!!.encode("macAddress", BmsInfoMainConfig.macAddress)
                bKV!!.encode("deviceSN", BmsInfoMainConfig.deviceSN)
            }
            // This fallback is used only when no MAC has been set by this point. An empty or
            // missing stored macAddress leaves both fields untouched.
            if (BmsInfoMainConfig.macAddress.isEmpty()) {
                val savedMacAddress = bKV!!.getString("macAddress", "")
                if (!savedMacAddress.isNullOrEmpty()) {
                    BmsInfoMainConfig.macAddress = bKV!!.getString("macAddress", "") ?: ""
                    // The SN is taken from the plain deviceSN key, independently of whether it is
                    // empty.
                    BmsInfoMainConfig.deviceSN = bKV!!.getString("deviceSN", "") ?: ""
                }
            }
        }.exceptionOrNull()?.let { XLOG_ReadyTickSendLog("init-bKV", it) }

        // This line sits outside runCatching, so an exception here propagates out of the
        // constructor instead of being logged. A missing key starts the value at 0.
        lastDeviceBluetoothExistTimeTemp = AtomicLong(bKV!!.getLong("lastDetectedUpdateTime", 0L))

        // These entries are matched as exact key-name strings, so renaming a stored key requires
        // updating this list too.
        excludeKV = listOf(
            "registrationCode", "abnormalQualification", "registrationUser",
            "token", "account", "sendAccount", "locationName", "locationAddress", "webHookUrl",
            "AMAPpositioningLatitude", "AMAPpositioningLongitude", "TXpositioningLatitude",
            "TXpositioningLongitude", "urlWX", "detectUpdateAppVersion"
        )
    }
}
