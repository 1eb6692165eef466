/*
 * Holds the application's persisted settings as Kotlin delegated properties, each bound to a
 * storage key and a default value through small delegate factory helpers. Reading a property asks
 * its delegate for the stored value, and assigning one hands the new value to the same delegate.
 * The nested repository interface defines delegate factories for strings, booleans, longs and
 * string sets, and builds its integer delegate on top of the string one. The lateinit notification
 * and behaviour objects at the end must be assigned before first use. Assignments to
 * trialStartTime have no effect.
 */
package com.cytador.kkbms.assistant

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

import org.example.KKKeyUtils

/**
 * 应用程序配置类
 * 用于管理应用程序的各种配置项，支持动态属性访问
 */
class ApplicationConfig {

    /**
     * 持久化配置仓库接口
     * 定义了持久化存储的基本操作
     */
    interface ApplicationPersistentRepository {
        /**
         * 存储字符串的委托属性
         * @param defaultValue 默认值
         * @param key 存储键
         * @return 读写属性委托
         */
        fun string(defaultValue: String, key: String): ReadWriteProperty<Any, String?>

        /**
         * 存储布尔值的委托属性
         * @param defaultValue 默认值
         * @param key 存储键
         * @return 读写属性委托
         */
        fun bool(defaultValue: Boolean, key: String): ReadWriteProperty<Any, Boolean>

        /**
         * 存储长整型的委托属性
         * @param defaultValue 默认值
         * @param key 存储键
         * @return 读写属性委托
         */
        fun long(defaultValue: Long, key: String): ReadWriteProperty<Any, Long>

        /**
         * 存储字符串集合的委托属性
         * @param defaultValue 默认值
         * @param key 存储键
         * @return 读写属性委托
         */
        fun stringSet(defaultValue: Set<String?>, key: String): ReadWriteProperty<Any, Set<String>?>

        /**
         * 存储整型的委托属性
         * 默认实现转换为字符串存储
         * @param defaultValue 默认值
         * @param key 存储键
         * @return 读写属性委托
         */
        fun int(defaultValue: Int, key: String): ReadWriteProperty<Any, Int> {
            // Integers are stored as decimal text, so a default of 3 reaches the string delegate
            // as "3".
            val delegate: ReadWriteProperty<Any, String?> =
                string(defaultValue.toString(), key)
            // The object accepts a nullable receiver, yet it can be returned as
            // ReadWriteProperty<Any, Int> because ReadWriteProperty is contravariant in its
            // receiver type.
            return object : ReadWriteProperty<Any?, Int> {
                override operator fun getValue(thisRef: Any?, property: KProperty<*>): Int {
                    // Throws a NullPointerException if the receiver is null or the string delegate
                    // returns null, and a NumberFormatException if the stored text is not an
                    // integer: "3" gives 3, while "3.0" fails.
                    return delegate.getValue(thisRef!!, property)!!.toInt()
                }

                override operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Int) {
                    // Writes the decimal form, so 50 becomes "50" and the getter parses it back to
                    // the same value.
                    delegate.setValue(thisRef!!, property, value.toString())
                }
            }
        }
    }

    // ==================== 用户验证与授权 ====================
    /**
     * 注册码
     */
    var registrationCode: String by onStringRepository(defaultValue = "", key = "registrationCode")

    /**
     * The default is 5, stored under check_update_interval.
     */
    var checkUpdateInterval: Long by onLongRepository(defaultValue = 5, key = "check_update_interval")

    /**
     * The delegate gets the key "usingKktDevice", not the property name, so renaming the property
     * keeps the same stored entry, while changing the key string points it at a different one.
     */
    var enableKKTAuthentication: Boolean by onBoolRepository(defaultValue = false, key = "usingKktDevice")

    /**
     * 参考活动等级红色电量计数
     */
    var refActLvlRedMagCount: Long by onLongRepository(defaultValue = 0L, key = "ref_act_lvs_red_mag_count")

    /**
     * 参考活动等级降速分钟计数
     */
    var refActLvlSlowDownMinuteCount: Long by onLongRepository(
        defaultValue = 0L,
        key = "ref_act_lvs_slow_down_mag_count"
    )

    /**
     * RS485禁用显示命令列表
     */
    var rs485DisableShowCommandList: Set<Int> by onIntStringsSetRepository(
        defaultValue = setOf(0x16),
        key = "rs485_disable_show_command_list"
    )

    /**
     * 是否为RS485用户
     */
    var isUserAsRs485: Boolean by onBoolRepository(defaultValue = false, key = "current_user_as_is_rs485")

    /**
     * 是否为高塔用户
     */
    var isUserAsTower: Boolean by onBoolRepository(defaultValue = false, key = "current_user_as_is_kkb_power")

    /**
     * 是否使用数据库
     */
    var isUseDatabase: Boolean by onBoolRepository(defaultValue = false, key = "is_use_database")

    /**
     * 是否为KKBT用户
     */
    var isUserAsKKbt: Boolean by onBoolRepository(defaultValue = false, key = "is_user_as_kkb_power")


    /**
     * 是否为NFR设备型号
     */
    var isDeviceModelForNFR: Boolean by onBoolRepository(
        defaultValue = false,
        key = "is_device_model_for_nfr"
    )


    /**
     * 是否需要原生悬浮窗口
     */
    var isNativeFloatingWindow: Boolean by onBoolRepository(
        defaultValue = false,
        key = "is_user_as_floating_window"
    )

    /**
     * 是否为高塔NFR设备型号
     */
    var isDeviceModelTowerForNFR: Boolean by onBoolRepository(
        defaultValue = false,
        key = "is_device_model_tower_for_nfr"
    )

    /**
     * 是否同意用户协议
     */
    var isUserAgreedAgreement: Boolean by onBoolRepository(defaultValue = false, key = "is_user_agreed_agreement")

    /**
     * 是否初始化蓝牙用户权限
     */
    var isUserInitBluetooth: Boolean by onBoolRepository(defaultValue = false, key = "is_user_init_bluetooth")

    /**
     * 是否初始化GPS用户授权
     */
    var isUserInitAuthorizeGPS: Boolean by onBoolRepository(defaultValue = false, key = "is_user_init_authorize_gps")

    /**
     * 是否在线
     */
    var isAppNetwork: Boolean by onBoolRepository(defaultValue = false, key = "is_app_network")

    /**
     * 实时数据首次更新时间
     */
    var realTimeFirstTime: Long by onLongRepository(defaultValue = 0L, key = "real_time_first_up")

    /**
     * Counterpart of realTimeFirstTime, starting at 0 until written.
     */
    var realTimeLastTime: Long by onLongRepository(defaultValue = 0L, key = "real_time_last_up")

    var realTimeLastTimeMax: Long by onLongRepository(defaultValue = 0L, key = "real_time_last_time_max")

    /**
     * The default works out to 12 × 60 × 60 × 1000 = 43,200,000, which is twelve hours in
     * milliseconds.
     */
    var realTime: Long by onLongRepository(defaultValue = (12L * 60 * 60 * 1000), key = "real_time")

    /**
     * Starts at 1 rather than 0.
     */
    var openDeviceNextID: Long by onLongRepository(defaultValue = 1L, key = "open_device_next_id")


    /**
     * 不存在试用权限
     */
    var isUserNotHaveTrialPermission: Boolean by onBoolRepository(
        defaultValue = false,
        key = "is_user_not_have_trial_permission"
    )

    /**
     * Default of 3 repeats. The key prefix is shared with the vibration and mode settings below.
     */
    var sendFlashRepeat: Int by onIntRepository(defaultValue = 3, key = "sformats_flash_repeat")
    var sendVibrationRepeat: Int by onIntRepository(defaultValue = 3, key = "sformats_vibration_repeat")

    /**
     * The mode is kept as one comma-separated string, "0,16" by default, not as separate numbers.
     */
    var sendFlashMode: String by onStringRepository(defaultValue = "0,16", key = "sformats_flash_mode")
    var sendVibrationMode: String by onStringRepository(defaultValue = "0,16", key = "sformats_vibration_mode")

    /**
     * The stored key mentions panic authorizations even though the property name does not.
     */
    var isDisableSensitiveAuthorizations: Boolean by onBoolRepository(
        defaultValue = false,
        key = "is_user_disable_panic_authorizations"
    )

    var isFreeVersion: Boolean by onBoolRepository(defaultValue = false, key = "is_free_version")

    /**
     * The key "app_user_is_not_keep_down" differs from the property name. Existing data is found
     * by this key.
     */
    var isNotActionInDownclocking: Boolean by onBoolRepository(
        defaultValue = false,
        key = "app_user_is_not_keep_down"
    )

    var isShowVoltageVolts: Boolean by onBoolRepository(
        defaultValue = false,
        key = "is_user_is_show_voltage_as_volts"
    )

    /**
     * Persisted under "is_remove_device_data_on_token", a key unrelated to the property name.
     */
    var isErrorDataElimination: Boolean by onBoolRepository(
        defaultValue = false,
        key = "is_remove_device_data_on_token"
    )

    /**
     * Private backing store for trialStartTime, so only code in this class can change the stored
     * trial start.
     */
    private var trialStartTimeDelegate: Long by onLongRepository(
        defaultValue = 0L,
        key = "trial_start_time"
    )

    /**
     * The getter reads the persisted value straight through, while outside assignments leave
     * storage untouched.
     */
    var trialStartTime: Long
        get() = trialStartTimeDelegate
        // 写入被忽略，试用开始时间不可从外部修改
        set(value) {}

    /**
     * Stored under "app_separates_as", so any migration must keep that key, not the property name.
     */
    var activateOnlineStartSize: Long by onLongRepository(
        defaultValue = 0L,
        key = "app_separates_as"
    )

    /**
     * Starts at 0 when nothing has been stored yet.
     */
    var appStartNumberRuns: Long by onLongRepository(
        defaultValue = 0L,
        key = "app_start_number_runs"
    )
    var rs485ComdShowNameList: String by onStringRepository(defaultValue = "", key = "rs485_comd_show_name_list")

    /**
     * Persisted under the shorter key "rs485_commands".
     */
    var rs485ComdSelectedBtnType: String by onStringRepository(defaultValue = "", key = "rs485_commands")
    var rs485ComdPermissionRevoked: Boolean by onBoolRepository(
        defaultValue = false,
        key = "app_is_rs485_comd_authorizations_restrictions"
    )



    /**
     * The default list "2B,30,16" is held as a single comma-separated string.
     */
    var prohibitedInstructions: String by onStringRepository(defaultValue = "2B,30,16", key = "prohibited_instructions")

    /**
     * Unlike most keys here, this one uses hyphens, so it must be matched exactly when reading old
     * data.
     */
    var hazardAuthorizationScore: Int by onIntRepository(defaultValue = 50, key = "hazard-authorization-score")


    /**
     * Empty string by default until a value is stored.
     */
    var macAddress: String by onStringRepository(defaultValue = "", key = "macAddress")
    var seriesJoin: String by onStringRepository(defaultValue = "", key = "seriesJoin")

    /**
     * Accessing any of these lateinit properties before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var reminder: BatteryReminder
    lateinit var keepAlive: KeepAlive
    private lateinit var _debug: Debug
    lateinit var mail: Mail // 邮件配置
    lateinit var workWeChat: WorkWeChat // 企业微信通知配置
    lateinit var pushPush: PushPushAdd // 推推推通知配置
    lateinit var webHook: WebHook // WebHook推送配置
}
