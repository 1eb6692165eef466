/*
 * Declares private fields, each built by passing an EasyConfigKey entry, and sometimes a default,
 * to sdl. Some defaults come from getter-only properties such as defaultSeriesJoin. Such a getter
 * has no backing field, so it can be declared after the field that uses it. Beside these fields,
 * the class keeps in-memory state that is not tied to any key: per-key timestamp maps, listener
 * registries, nullable push-configuration objects, AtomicLong snapshots and an exclusion list. The
 * constructor is private, so instances can be created only from inside the class or its companion
 * object.
 */
package com.cytador.kkbms.assistant

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.example.UserMachineItemEx

/**
 * The suppression applies to the whole class body, so an unchecked-cast warning raised by any
 * initializer below is silenced rather than reported.
 */
@Suppress("UNCHECKED_CAST")
class ApplicationConfig private constructor() {

    /**
     * The companion has no members. Extensions declared on ApplicationConfig.Companion can still
     * hang off it, and code inside it may call the private constructor.
     */
    companion object

    /**
     * This lateinit field has no initializer. Reading it before a value is assigned throws
     * UninitializedPropertyAccessException, so an accessor must assign it first or check
     * ::___userMachine.isInitialized.
     */
    private lateinit var ___userMachine: UserMachineItemEx
    /**
     * A plain field rather than an sdl field, so it starts false in every new instance and is not
     * tied to any EasyConfigKey entry.
     */
    private var isRemoveDeviceDataOnToken = false

    /** 检查更新时间间隔 **/
    private val checkUpdateIntervalDelegate = sdl(EasyConfigKey.CheckUpdateInterval)

    /** KKT二次身份认证 **/
    private val enableKKTAuthenticationDelegate = sdl(EasyConfigKey.EnableKKTAuthentication)

    /** KKT自动续航命令 **/
    private val refActLvlRedMagCountDelegate = sdl(EasyConfigKey.RefActLvlRedMagCount)
    /**
     * Shares the heading above with refActLvlRedMagCountDelegate. It uses the one-argument sdl
     * call, so no default is supplied here, unlike the 0L passed to realTimeDelegate.
     */
    private val refActLvlSlowDownMinuteCountDelegate = sdl(EasyConfigKey.RefActLvlSlowDownMinuteCount)

    /** RS485串口专用-在BMS长时间无数据之后是否主动隐藏“禁用指令”信息 **/
    private val rs485DisableShowCommandListDelegate = sdl(EasyConfigKey.Rs485DisableShowCommandList)

    /** 用户授权当前设备为RS485 **/
    private val isUserAsRs485Delegate = sdl(EasyConfigKey.IsUserAsRs485)

    /** 用户授权当前设备为扫地塔 **/
    private val isUserAsTowerDelegate = sdl(EasyConfigKey.IsUserAsTower)

    /** 是否使用 数据库 **/
    private val isUseDatabaseDelegate = sdl(EasyConfigKey.IsUseDatabase)

    /** 用户授权当前设备为电平转换器 **/
    private val isUserAsKKbtDelegate = sdl(EasyConfigKey.IsUserAsKKbt)

    /**
     * 用户手机的品牌和型号 是扫地塔
     */
    private val isDeviceModelForNFRDelegate = sdl(EasyConfigKey.IsDeviceModelForNFR)
    /** 是否使用了原生的悬浮窗方式 **/
    private val isNativeFloatingWindowDelegate = sdl(EasyConfigKey.IsNativeFloatingWindow)
    /**
     * 用户手机的品牌和型号 是扫地塔(IsDeviceModelForNFR)的又被用户后期手动开启了无需授权模式
     */
    private val isDeviceModelTowerForNFRDelegate = sdl(EasyConfigKey.IsDeviceModelTowerForNFR)

    /**
     * 用户同意APP服务协议，政策协议
     */
    private val isUserAgreedAgreementDelegate = sdl(EasyConfigKey.IsUserAgreedAgreement)

    /**
     * 如果用户手动关闭手机蓝牙时，视为拒绝开启蓝牙，true 代表拒绝蓝牙
     */
    private val isUserInitBluetoothDelegate = sdl(EasyConfigKey.IsUserInitBluetooth)

    /**
     * 用户未授权GPS权限
     */
    private val isUserInitAuthorizeGPSDelegate = sdl(EasyConfigKey.IsUserInitAuthorizeGPS)

    /**是否应该使用网络 上传一些数据**/
    private val isAppNetworkDelegate = sdl(EasyConfigKey.IsAppNetwork)

    /** 实时上传服务-记录最初时间 **/
    private val realTimeFirstTimeDelegate = sdl(EasyConfigKey.RealTimeFirstTime)

    /** 实时上传服务-最后时间 **/
    private val realTimeLastTimeDelegate = sdl(EasyConfigKey.RealTimeLastTime)

    /** 实时上传服务-最后时间-有效点 **/
    private val realTimeLastTimeMaxDelegate = sdl(EasyConfigKey.RealTimeLastTimeMax)

    /** 实时上传服务 **/
    private val realTimeDelegate = sdl(EasyConfigKey.RealTime, 0L)

    /** 车辆的中间登录日志 ID **/
    private val openDeviceNextIDDelegate = sdl(EasyConfigKey.OpenDeviceNextID, 0L)

    /** 违规用户判定，无试用权限 **/
    private val isUserNotHaveTrialPermissionDelegate = sdl(EasyConfigKey.IsUserNotHaveTrialPermission)

    /** 发送运行命令重复次数 ( > 1 才有效 ) 永远不闪 **/
    private val sendFlashRepeatDelegate = sdl(EasyConfigKey.SendFlashRepeat, 1L)

    /** 发送运行命令重复次数  ( > 1 才有效 ) 永远不震动 **/
    private val sendVibrationRepeatDelegate = sdl(EasyConfigKey.SendVibrationRepeat, 1L)

    /** 当电流大于该值时进行对应行为 **/
    private val sendFlashModeDelegate = sdl(EasyConfigKey.SendFlashMode, 0L)
    /**
     * Shares the current-threshold comment above with sendFlashModeDelegate. Both pass 0L as the
     * default, whereas the two repeat counts above pass 1L.
     */
    private val sendVibrationModeDelegate = sdl(EasyConfigKey.SendVibrationMode, 0L)

    /** 是否禁止敏感权限 **/
    private val isDisableSensitiveAuthorizationsDelegate = sdl(EasyConfigKey.IsDisableSensitiveAuthorizations)

    /** 是否永久免费 **/
    private val isFreeVersionDelegate = sdl(EasyConfigKey.IsFreeVersion)

    /** 标记低速行驶状态时，禁止发送命令，主摩降频 **/
    private val isNotActionInDownclockingDelegate = sdl(EasyConfigKey.IsNotActionInDownclocking, 0L)

    /** 是否显示电压为电压（V） **/
    private val isShowVoltageVoltsDelegate = sdl(EasyConfigKey.IsShowVoltageVolts)

    /** 跳过大跨度的电流数值 **/
    private val isErrorDataEliminationDelegate = sdl(EasyConfigKey.IsErrorDataElimination)

    /** 试用开始时间和结束时间 使用时间戳开始时间和结束时间 **/
    private val trialStartTimeDelegate = sdl(EasyConfigKey.TrialStartTime)

    /** 一旦从线上拉取一次数据，如果失败就再拉取一次**/
    private val activateOnlineStartSizeDelegate = sdl(EasyConfigKey.ActivateOnlineStartSize, 0L)

    /** 至少启动三次，并且成功后才会询问用户评分，缩短评分弹窗时间 **/
    private val appStartNumberRunsDelegate = sdl(EasyConfigKey.AppStartNumberRuns, 0L)

    /** 用于存储蓝牙名字 ( 系统蓝牙只会缓存上一次的蓝牙名字，而 RS485串口则需要缓存所有名字 以便映射) **/
    private val rs485ComdShowNameListDelegate = sdl(EasyConfigKey.Rs485ComdShowNameList)

    /* 如果为 true 就是表示蓝牙类型，否则表示串口类型 */
    private val rs485ComdSelectedBtnTypeDelegate = sdl(EasyConfigKey.Rs485ComdSelectedBtnType)

    /**
     * Uses the one-argument sdl call, so this RS485 permission flag gets no default here. The same
     * holds for prohibitedInstructionsDelegate below.
     */
    private val rs485ComdPermissionRevokedDelegate = sdl(EasyConfigKey.Rs485ComdPermissionRevoked)

    private val prohibitedInstructionsDelegate = sdl(EasyConfigKey.ProhibitedInstructions)

    /** 风险授权给我们带来的积分 **/
    private val hazardAuthorizationScoreDelegate = sdl(EasyConfigKey.HazardAuthorizationScore)

    /**
     * Holds times per key name. ConcurrentHashMap lets several threads read and write without
     * outside locking, but it rejects null keys and null values, so a missing time can only be
     * shown by leaving the key absent.
     */
    private val updateKeyMap = ConcurrentHashMap<String, Long>()
    /**
     * Keyed the same way as updateKeyMap but held as a separate map, so the two can hold different
     * times for the same key. The same null rules apply.
     */
    private val updateKeySuccessMap = ConcurrentHashMap<String, Long>()
    /**
     * Each key maps to a read-only List of callbacks taking five arguments, the second and third
     * nullable. Registering a listener therefore means storing a new list for the key rather than
     * appending to the existing one in place.
     */
    private val updateKeyEventListenerslist =
        ConcurrentHashMap<String, List<(String, Any?, Any?, String, String) -> Unit>>()
    /**
     * Same layout as the map above, for callbacks that take three Strings and no values.
     */
    private val updateKeyUpEventListenerslist =
        ConcurrentHashMap<String, List<(String, String, String) -> Unit>>()

    /** Network MSG Push Configuration **/
    private var webHook: WebHook? = null
    /**
     * Like webHook above, these push and keep-alive configurations start as null, so every reader
     * must handle the null case until one is assigned.
     */
    private var mail: Mail? = null
    private var reminder: BatteryReminder? = null
    private var keepAlive: KeepAlive? = null
    private var workWeChat: WorkWeChat? = null
    private var pushPush: PushPushAdd? = null

    /**当前连接的电池MAC **/
    private val macAddressDelegate = sdl(EasyConfigKey.MacAddress)

    /**串联锂电池数
     * 获取一台设备中所有的锂电池串联总和 **/
    private val seriesJoinDelegate = sdl(EasyConfigKey.SeriesJoin, defaultSeriesJoin)
    /**
     * A getter with no backing field is evaluated on every read. It therefore already yields -1L
     * when seriesJoinDelegate, declared above it, is initialized; a plain val initializer here
     * would not have run yet.
     */
    private val defaultSeriesJoin get() = -1L

    /** 容量型号 **/
    private val capacityModelDelegate = sdl(EasyConfigKey.CapacityModel)

    /** 设备序列号 **/
    private val deviceSNDelegate = sdl(EasyConfigKey.DeviceSN)

    /** VERSION 用于记录已升级到什么版本***/
    private val DATABASE_HELPER_VERSIONDelegate = sdl(EasyConfigKey.DATABASE_HELPER_VERSION, 0L)

    /** 是否是隐私模式 为false表示关闭, 0表示开启-隐私模式 -1表示关闭模式**/
    private val isPrivacyModeDelegate = sdl(EasyConfigKey.IsPrivacyMode, 0L)

    /** 是否是异常合格 为false表示合格账号, 0表示账号被禁用-账号异常 -1表示账号正常**/
    private val abnormalQualificationDelegate = sdl(EasyConfigKey.AbnormalQualification, 0L)

    /** 用于注册的防重复操作字段 **/
    private val registrationCodeDelegate = sdl(EasyConfigKey.RegistrationCode)

    /** 上一次显示 免费标识的时间 **/
    private val lastShowFreeFlagTimeDelegate = sdl(EasyConfigKey.LastShowFreeFlagTime)

    /** 安装包签名 **/
    private val apkSha256Delegate = sdl(EasyConfigKey.ApkSha256)

    /** 原注册Uid用户 **/
    private val registrationUserDelegate = sdl(EasyConfigKey.RegistrationUser)

    /** 原注册码过期时间 **/
    private val registrationTimeExpiredDelegate = sdl(EasyConfigKey.RegistrationTimeExpired, defaultRegistrationTimeExpired)
    /**
     * Also getter-only, so the -1L default reaches registrationTimeExpiredDelegate even though it
     * is declared afterwards. It is the same value defaultSeriesJoin returns.
     */
    private val defaultRegistrationTimeExpired get() = -1L

    /** 用户购买地址 **/
    private val purchaseAddressUrlDelegate = sdl(EasyConfigKey.PurchaseAddressUrl)

    /** 主界面通知内容 **/
    private val isNotifyContentMasterDelegate = sdl(EasyConfigKey.IsNotifyContentMaster, false)

    /** 录制一圈 **/
    private val isHistoryRecordDelegate = sdl(EasyConfigKey.IsHistoryRecord, true)

    /** 提醒附近的设备 **/
    private val isAlertNearbyDevicesDelegate = sdl(EasyConfigKey.IsAlertNearbyDevices)

    /** 历史记录缓冲区 **/
    private val isHistoryBufferAreaDelegate = sdl(EasyConfigKey.IsHistoryBufferArea)

    /** 主界面通知内容 显示小哈模式**/
    private val iswhetherEnableXiaohaModeDelegate = sdl(EasyConfigKey.IswhetherEnableXiaohaMode)

    /** 小哈模式的额定电压 **/
    private val xiaoHaRatedVoltageDelegate = sdl(EasyConfigKey.XiaoHaRatedVoltage)

    /** 小哈模式的额定电池容量 **/
    private val xiaoHaRatedCapacityDelegate = sdl(EasyConfigKey.XiaoHaRatedCapacity, defaultXiaoHaRatedCapacity)
    /**
     * A getter-only Double default of -1.0, the only floating-point default passed to sdl in this
     * class. Being a getter, it is valid although declared below the field that uses it.
     */
    private val defaultXiaoHaRatedCapacity get() = -1.0

    /** 小哈模式的公里每单位数量 **/
    private val xiaoHaKilometersPerUnitSizeDelegate = sdl(EasyConfigKey.XiaoHaKilometersPerUnitSize)

    /** 启用SOC程序 **/
    private val iswhetherEnableBtNameSocDelegate = sdl(EasyConfigKey.IsWhetherEnableBtNameSoc)

    /** 是否 查询地址 **/
    private val isHistoryRecordAreaDelegate = sdl(EasyConfigKey.IsHistoryRecordArea)

    /** 时间内不查地址 **/
    private val historyBufferAreaTimeoutDelegate = sdl(EasyConfigKey.HistoryBufferAreaTimeout)

    /** 从连接上开机至今已经 过了这么久还没有查询到网络 **/
    private val authorizationNotNetDelegate = sdl(EasyConfigKey.AuthorizationNotNet)

    /** 定义连接强度 最大是100 超过这个强度就会进入在前台并且普通查询间隔*2 的查询  最小值 0 表示关闭这个功能**/
    private val nearBtConnectStrengthDelegate = sdl(EasyConfigKey.NearBtConnectStrength)

    /** [UUID]="isCanBgService" 这个是 为了检测SOC UID，查询SOC是否正常 **/
    private val bmsBackgroundConnectionTimedoutDelegate = sdl(EasyConfigKey.BmsBackgroundConnectionTimedout)

    /** 后台模式下 应该在多久内连接不到蓝牙 - 那么就自动退出 **/
    private val automaticExitWithoutActionDelegate = sdl(EasyConfigKey.AutomaticExitWithoutAction)

    /** [UUID]="isCanBgService" 这个是 为了检测刷新间隔时间的一点操作 **/
    private val refreshIntervalTimeDelegate = sdl(EasyConfigKey.RefreshIntervalTime)

    /** 查询失败多少次 **/
    private val failedRetriesNumberDelegate = sdl(EasyConfigKey.FailedRetriesNumber, defaultFailedRetriesNumber)
    /**
     * Evaluates to the Int 120 on every read. Because it is an Int rather than a Long like
     * defaultSeriesJoin, it hands sdl a different type than the Long defaults do.
     */
    private val defaultFailedRetriesNumber get() = 2 * 60 // 是两倍的意思， 默认2分钟 - 也会断开再连接

    /** [customAction]="isAgreeRecord" 出现异常的时候 重新连接需要一定的时间 **/
    private val reconnectionIntervalTimeDelegate = sdl(EasyConfigKey.ReconnectionIntervalTime)

    /** 蓝牙发现超时的目标字符串 **/
    private val bluetoothDiscoveryTimeoutDelegate = sdl(EasyConfigKey.BluetoothDiscoveryTimeout)

    /**记录上一次蓝牙发现超时的超时时间**/
    private var bluetoothDiscoveryTimeoutOnce = AtomicLong(-1L)

    /** [UUID]="isCanBgService" 上一次发送小时跨度的时间**/
    private val messagePushIntervalTimeDelegate = sdl(EasyConfigKey.MessagePushIntervalTime, 0L)

    /** [UUID]="isCanBgService" 是否电量每5% 发送一次消息**/
    private val regularMessagePushForElectricityDelegate = sdl(EasyConfigKey.RegularMessagePushForElectricity)

    /** [UUID]="isCanBgService" 紧急的电量百分比**/
    private val urgentElectricityPercentageDelegate = sdl(EasyConfigKey.UrgentElectricityPercentage)

    /** [UUID]="isCanBgService" 上一次定时查询之前的soc值**/
    private val regularSocMessageLastTimeDelegate = sdl(EasyConfigKey.RegularSocMessageLastTime)

    /** [UUID]="isCanBgService" 紧急情况 发送上报数据等待间隔的时间 **/
    private val urgentSocIntervalDelegate = sdl(EasyConfigKey.UrgentSocInterval)

    /** [UUID]="isCanBgService" 上次紧急情况的上报时间**/
    private val urgentSocLastTimeDelegate = sdl(EasyConfigKey.UrgentSocLastTime)

    /** [UUID]="isCanBgService" 非紧急情况最少上报一次时间 **/
    private val urgentNotificationLeastIntervalTimeDelegate = sdl(EasyConfigKey.UrgentNotificationLeastIntervalTime)

    /** 蓝牙发现超时的开机隐藏目标字符串 **/
    private val bluetoothDiscoveryTimeoutHideDelegate = sdl(EasyConfigKey.BluetoothDiscoveryTimeoutHide)

    /** 最大锂电池串联个数**/
    private val batteriesSeriesJoinMaxDelegate = sdl(EasyConfigKey.BatteriesSeriesJoinMax, defaultBatteriesSeriesJoinMax)
    /**
     * Passes the Int 24 as the default, read through the getter each time. Its type differs from
     * Long defaults such as defaultSeriesJoin.
     */
    private val defaultBatteriesSeriesJoinMax get() = 24

    /** 自动连接此mac标识尝试连接 **/
    private val autoConnectDeviceMacAddressDelegate = sdl(EasyConfigKey.AutoConnectDeviceMacAddress)

    /** 默认导航模式 **/
    private val defaultNavigationModeDelegate = sdl(EasyConfigKey.DefaultNavigationMode)

    /** 允许自动连接的蓝牙前缀标识尝试连接 **/
    private val autoConnectDeviceSNnameDelegate = sdl(EasyConfigKey.AutoConnectDeviceSNname)

    /** 允许查阅位置 **/
    private val isAllowPositioningDelegate = sdl(EasyConfigKey.IsAllowPositioning)

    /** 手机工作模式 **/
    private val isOutdoorWorkerModeDelegate = sdl(EasyConfigKey.IsOutdoorWorkerMode)
    /** 手机工作模式，忽略极低电量 **/
    private val isOutdoorWorkerModeIgnoreLowBatDelegate = sdl(EasyConfigKey.IsOutdoorWorkerModeIgnoreLowBat)

    /** 用户忽略了该版本的更新 **/
    private val userIgnoredVersionDelegate = sdl(EasyConfigKey.UserIgnoredVersion)

    /** 公网IP **/
    private val publicIpDelegate = sdl(EasyConfigKey.PublicIp)

    /** 省份 **/
    private val provinceDelegate = sdl(EasyConfigKey.Province)

    /** 安卓ID **/
    private val androidIdDelegate = sdl(EasyConfigKey.AndroidID)

    /** 设备UUID **/
    private val deviceUUIDDelegate = sdl(EasyConfigKey.DeviceUUID)

    /** 我们的App 启动时间 **/
    private val processStartTimeDelegate = sdl(EasyConfigKey.ProcessStartTimeL, 0L)

    /** 我们的App第一次前台弹窗时间 **/
    private val frontDeskStartTimeDelegate = sdl(EasyConfigKey.FrontDeskStartTimeL, 0L)

    /**
     * 用户的UserMachineDataLite序列化保存数据
     */
    private val userMachineDataDelegate = sdl(EasyConfigKey.UserMachineDataLite)

    /** 用户接口最后获取时间 **/
    private val userMachineDataLastGetTimeDelegate = sdl(EasyConfigKey.UserMachineDataLastGetTimeL, 0L)

    /** UUID =="isCanBgService"
     * 允许在后台同步数据，需要确认自己账号 才能开启后台同步给 （类似：电流大于0A 在持续同步给服务器）
     * 如果此值为true就是说 你的账号有二次确认 开启后台同步，如果你的账号不是此账号，即使开启后台同步也不会同步给服务器
     * 默认为 false （默认不用过多的持续的进行云端同步）
     * 之前之前可能造成一些误会，进行一个二次验证 (目前的话，默认就使用 [deviceUUIDDelegate] 进行验证即可) **/
    private val synchronizationAllowedBackgroundDelegate =
        sdl(EasyConfigKey.SynchronizationAllowedBackground, defaultSynchronizationAllowedBackground)
    /**
     * A getter-only Boolean false, used as the default for
     * synchronizationAllowedBackgroundDelegate above it. As a getter, it does not depend on the
     * order in which fields are initialized.
     */
    private val defaultSynchronizationAllowedBackground get() = false

    /** 上一次后台连接的蓝牙时间 **/
    private val lastDeviceBluetoothExistTimeDelegate = sdl(EasyConfigKey.LastDeviceBluetoothExistTime)

    /** 超过这么久应该作为 查询永远无蓝牙的提示计数 **/
    private val bmsDisappearIntervalTimeDelegate = sdl(EasyConfigKey.BmsDisappearIntervalTime, defaultBmsDisappearIntervalTime)
    /**
     * 4 * 60L evaluates to the Long 240, because the L on the second factor makes the product a
     * Long.
     */
    private val defaultBmsDisappearIntervalTime get() = 4 * 60L

    /**
     * 当前的GPS 位置信息
     */
    private var position: Position? = null

    /**
     * 检测到的可更新的App版本
     */
    private val detectUpdateAppVersionDelegate = sdl(EasyConfigKey.DetectUpdateAppVersion)

    /**
     * 上次检测到更新的时间
     */
    private val lastDetectedUpdateTimeDelegate =sdl(EasyConfigKey.LastDetectedUpdateTime, 0L)

    /** 自动检查更新的相关数据 */
    private val lastAutoDetectedUpdateTimeDelegate = sdl(EasyConfigKey.LastAutoDetectedUpdateTime, 0L)

    /**
     * 上次App更新的时间
     */
    private val lastAppUpdateTimeDelegate = sdl(EasyConfigKey.LastAppUpdateTime, 0L)

    /**
     * 第一次安装App的时间
     */
    private val firstAppInstallTimeDelegate = sdl(EasyConfigKey.FirstAppInstallTime, 0L)

    /**
     * 位置ID，如果在位置选择界面选择某个位置，就给位置一个ID
     */
    private val locationIdDelegate = sdl(EasyConfigKey.LocationId)

    /**
     * 位置批次，系统里也是默认的-1，用户如果选了自己的位置，登录一次就更新位置的token一次
     */
    private val locationBatchIdDelegate = sdl(EasyConfigKey.LocationBatchId)

    /**
     * App的版本名称
     */
    private val appVersionNameDelegate = sdl(EasyConfigKey.AppVersionName)

    /**
     * App的版本代码
     */
    private val appVersionCodeDelegate = sdl(EasyConfigKey.AppVersionCode)

    /** BuildConfig.DEBUG 的值为true时 允许Debug **/
    private var _debug: Debug? = null

    /** 监听APP是否崩溃 **/
    private val isAppCrashDelegate = sdl(EasyConfigKey.IsAppCrash, false)

    /**
     * 定位包含间距
     */
    private val locateInclusionSpacingDelegate = sdl(EasyConfigKey.LocateInclusionSpacing)

    /** [UUID]="isCanBgService" 上一次存的蓝牙存在时间 **/
    private var lastDeviceBluetoothExistTimeTemp = AtomicLong(-1L)

    /** 是否强制更新 **/
    private val forcedUpdateEnableDelegate = sdl(EasyConfigKey.ForcedUpdateEnable, false)

    /** 要排除上传的字符串 KV值 **/
    private val excludeKV: MutableList<String> = mutableListOf()

}
