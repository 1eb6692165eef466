/*
 * Sends commands and device states to other components by posting enum values or events on the
 * default EventBus. Each send logs and swallows any exception, so callers never see a failure. The
 * companion also keeps shared mutable state: one QR-scan result callback and a list of permission
 * callbacks. Extension functions on STATE_CODE_BMS_DEVICE sort states through stateType, which
 * isFail and isSuccess read, and through isNetState, which isDueFailLoop reads. Another extension
 * maps each state to a display message.
 */
package com.cytador.kkbms.assistant.ipcChannel

import com.elvishew.xlog.XLog
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.EventBusPermission
import com.cytador.kkbms.assistant.ipcChannel.STATE_CODE_BMS_DEVICE.*
import org.greenrobot.eventbus.EventBus

class IpcMain {

    companion object {
        /**
         * Lets callers reach the app commands as IpcMain.appCommand as well as through APP_COMMAND
         * directly.
         */
        val appCommand = APP_COMMAND

        /**
         * Posts the enum value itself, so receivers tell commands apart by its type and value. The
         * info line is written only after post returns without throwing.
         */
        fun _SEND_BT_COMMAND_CODE(code: BT_COMMAND_CODE) {
            try {
                EventBus.getDefault().post(code)
                XLog.i("[IPC] :: BT_COMMAND_CODE :: $code ::")
            } catch (e: Exception) {
                XLog.e("SEND_BT_COMMAND_CODE < $code > ", e)
            }
        }

        fun _SEND_QR_CODE_COMMAND(code: QR_CODE_COMMAND) {
            try {
                EventBus.getDefault().post(code)
                XLog.i("[IPC] :: QR_CODE_COMMAND :: $code ::")
            } catch (e: Exception) {
                XLog.e("_SEND_QR_CODE_COMMAND < $code > ", e)
            }
        }

        /**
         * Every code is posted, but only the five listed are logged on success. Others, such as
         * STOP_APP or RESTART_APP, are posted without a log line.
         */
        fun _SEND_APP_COMMAND(code: SEND_APP_COMMAND) {
            try {
                EventBus.getDefault().post(code)
                when (code) {
                    SEND_APP_COMMAND.START_PERMISSION_ACTIVITY,
                    SEND_APP_COMMAND.START_POSITIONING,
                    SEND_APP_COMMAND.START_POSITIONING_NOW,
                    SEND_APP_COMMAND.START_UPDATING_APP,
                    SEND_APP_COMMAND.READ_FLOT_WIN ->
                        XLog.i("[IPC] :: SEND_APP_COMMAND :: $code ::")
                    else -> {}
                }
            } catch (e: Exception) {
                XLog.e("_SEND_APP_COMMAND < $code > ", e)
            }
        }

        fun sendBmsBleDeviceReset() = _SEND_BT_COMMAND_CODE(BT_COMMAND_CODE.BT_BMS_RESET)

        fun sendBmsBleDeviceResetGlobal() = _SEND_BT_COMMAND_CODE(BT_COMMAND_CODE.BT_BMS_RESET_GLOBAL)

        fun sendBleDetectionPermission() = _SEND_BT_COMMAND_CODE(BT_COMMAND_CODE.BT_PERMISSION_DETECTION)

        /**
         * Unlike the command senders, a successful post writes no log line; only a failure is
         * logged.
         */
        fun sendBmsState(code: STATE_CODE_BMS_DEVICE) {
            try {
                EventBus.getDefault().post(code)
            } catch (e: Exception) {
                XLog.e("sendBmsState < $code > ", e)
            }
        }

        /**
         * Works in two modes. With a callBack, the event is posted and the callback is appended to
         * the shared list without being run for this event. With null, after posting, the list is
         * scanned in insertion order, and only the first callback that returns true is removed.
         * Example: list [a, b], a returns false and b returns true, so b is removed and a stays.
         * The break straight after remove ends the iteration, so the list is never iterated after
         * it changes. An exception from a callback is logged under the sendBmsState tag.
         */
        fun sendEventBusPermission(event: EventBusPermission, callBack: ((EventBusPermission) -> Boolean)? = null) {
            try {
                EventBus.getDefault().post(event)
                if (callBack == null) {
                    for (f in _SEND_EventBusPermissionCallBackOnTickList) if (f(event)) {
                        _SEND_EventBusPermissionCallBackOnTickList.remove(f)
                        break
                    }
                } else _SEND_EventBusPermissionCallBackOnTickList.add(callBack)
            } catch (e: Exception) {
                XLog.e("sendBmsState < $event > ", e)
            }
        }

        fun stopScan() = _SEND_BT_COMMAND_CODE(BT_COMMAND_CODE.BT_SCAN_STOP)

        fun stopBms() = _SEND_BT_COMMAND_CODE(BT_COMMAND_CODE.BT_BMS_STOP)

        /**
         * A null argument falls back to BmsInfoMainConfig.device.isDeviceBasedRS485; true or false
         * passed in overrides it.
         */
        fun startBms(isRs485: Boolean? = null) {
            val _isRs485 = isRs485 ?: BmsInfoMainConfig.device.isDeviceBasedRS485
            if (_isRs485) _SEND_BT_COMMAND_CODE(BT_COMMAND_CODE.BT_BMS_START_FORM_RS485)
            else _SEND_BT_COMMAND_CODE(BT_COMMAND_CODE.BT_BMS_START)
        }

        fun startScan() = _SEND_BT_COMMAND_CODE(BT_COMMAND_CODE.BT_SCAN_START)

        /**
         * The start command is posted before the callback is stored, so code that reads
         * _SEND_callBack_QR_CODE_END during that post on this thread still sees the previous
         * value. A new call replaces any earlier callback, and passing null clears it.
         */
        fun scanQrCodeStart(callBack: ((barcodeResult: String) -> Unit)?) {
            _SEND_QR_CODE_COMMAND(QR_CODE_COMMAND.SCAN_QR_CODE_START)
            _SEND_callBack_QR_CODE_END = callBack
        }

        /**
         * Only posts the end command; the stored QR callback is left in place.
         */
        fun scanQrCodeStop() = _SEND_QR_CODE_COMMAND(QR_CODE_COMMAND.SCAN_QR_CODE_END)

        @Deprecated("deBug")
        fun startBroadcastPackage() = _SEND_BT_COMMAND_CODE(BT_COMMAND_CODE.BT_BMS_BROADCAST_PACKAGE)

        /**
         * A single slot, so only the latest scanQrCodeStart callback is kept. In this file it is
         * written only by scanQrCodeStart.
         */
        var _SEND_callBack_QR_CODE_END: ((barcodeResult: String) -> Unit)? = null

        /**
         * A plain mutable list with no locking, shared by every sendEventBusPermission call.
         * Entries leave only when a null-callback call finds one that returns true.
         */
        val _SEND_EventBusPermissionCallBackOnTickList: MutableList<(event: EventBusPermission) -> Boolean> = mutableListOf()

    }

}

/**
 * True only for the five NET_SYNC codes. BMS_DEVICE_SYNC_FAIL and BMS_DEVICE_SYNC_IS_PAUSED are
 * not network states and give false.
 */
fun STATE_CODE_BMS_DEVICE.isNetState(): Boolean {
    return when (this) {
        BMS_DEVICE_NET_SYNC_FAIL,
        BMS_DEVICE_NET_SYNC_ING,
        BMS_DEVICE_NET_SYNC_SUCCESS,
        BMS_DEVICE_NET_SYNC_IS_PAUSED,
        BMS_DEVICE_NET_SYNC_TIMEOUT -> true
        else -> false
    }
}
/**
 * Warning and Ready states give false here and in isSuccess.
 */
fun STATE_CODE_BMS_DEVICE.isFail(): Boolean {
    return this.stateType() == STATE_CODE_TYPE.Fail
}
fun STATE_CODE_BMS_DEVICE.isSuccess(): Boolean {
    return this.stateType() == STATE_CODE_TYPE.Success
}
//是否应该刷新失败循环
fun STATE_CODE_BMS_DEVICE.isDueFailLoop(): Boolean {
    // Network states always give false. Every other code gives true except UUID_UNKNOWN and ROGUE,
    // success codes such as BMS_DEVICE_STATE_CONNECTED included.
    return when {
        isNetState() -> false
        else -> !listOf(
            STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_UUID_UNKNOWN,
            STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_ROGUE
        ).contains(this)
    }
}
/**
 * The when has no else branch, so each new enum constant must get a message here before the file
 * compiles.
 */
fun STATE_CODE_BMS_DEVICE.stateMessage(): String {
    return when (this) {
        // Define the messages for different states
        BMS_DEVICE_STATE_CODE_READY -> "初始化中"
        BMS_DEVICE_STATE_CODE_AUTH_START -> "开始鉴权"
        BMS_DEVICE_STATE_CODE_AUTH_FAIL -> "鉴权失败"
        BMS_DEVICE_STATE_CODE_AUTH_SUCCESS -> "设备已连接"
        BMS_DEVICE_STATE_CODE_AUTH_GATT_FAIL -> "连接失败"
        BMS_DEVICE_STATE_CODE_AUTH_GATT_SUCCESS -> "鉴权成功"
        BMS_DEVICE_STATE_DISCONNECTED -> "已断开连接"
        BMS_DEVICE_STATE_RECONNECTING -> "设备重连中"
        BMS_DEVICE_BLUETOOTH_NOT_BASED -> "连接等待"
        BMS_DEVICE_STATE_REPAIR_BLUETOOTH_MODULE -> "蓝牙修复中"
        BMS_DEVICE_STATE_CONNECTING -> "设备连接中"
        BMS_DEVICE_STATE_CONNECTED -> "连接成功"
        BMS_DEVICE_STATE_CONNECT_TIMEOUT -> "连接已超时"
        BMS_DEVICE_STATE_BT_UNKNOWN -> "蓝牙错误"
        BMS_DEVICE_STATE_UNKNOWN -> "未知错误"
        BMS_DEVICE_STATE_AUTH_TIMEOUT -> "鉴权超时"
        BMS_DEVICE_STATE_CONNECT_DISCONNECT_START -> "正在断开"
        BMS_DEVICE_STATE_STASIS_SYNC_ING -> "停滞修正"
        BMS_DEVICE_KNOWN_AGREEMENT_CHANGE -> "协议已更新"
        BMS_DEVICE_AGREEMENT_CHANGE -> "协议重定向"
        BMS_DEVICE_STATE_CONNECTING_START -> "开始连接"
        BMS_DEVICE_DATA_DELAY_ING -> "刷新延迟"
        BLUETOOTH_IS_DISABLED -> "蓝牙关闭"
        BMS_DEVICE_STATE_SIGNAL_DOES_NOT_EXIST -> "信号消失"
        BMS_DEVICE_STATE_ROGUE -> "不可识别"
        BMS_DEVICE_STATE_UUID_UNKNOWN -> "识别异常"
        BMS_DEVICE_SYNC_IS_PAUSED -> "同步暂停"
        DATA_AS_HISTORY -> "展示历史"
        BMS_DEVICE_COMMAND_CHANNEL_LOCKING -> "通道锁定中"
        BMS_DEVICE_COMMAND_NAME_UPDATE_ING -> "获取名称"
        BMS_DEVICE_COMMAND_NAME_UPDATE_END -> "名称完成"
        BMS_DEVICE_COMMAND_NAME_UPDATE_FAIL -> "名称超时"
        BMS_DEVICE_SYNC_FAIL -> "同步失败"
        BMS_DEVICE_SYNC_ING -> "同步中"
        BMS_DEVICE_SYNC_SUCCESS -> "同步成功"
        BMS_DEVICE_NET_SYNC_FAIL -> "联机更新失败"
        BMS_DEVICE_NET_SYNC_ING -> "联机更新中"
        BMS_DEVICE_NET_SYNC_SUCCESS -> "已联机更新"
        BMS_DEVICE_NET_SYNC_IS_PAUSED -> "联机暂停"
        BMS_DEVICE_NET_SYNC_TIMEOUT -> "联机超时"
    }
}

/**
 * The extension compiles to a static stateMessage taking the same parameter. The JvmName gives
 * this wrapper a different JVM name so the two signatures do not clash.
 */
@JvmName("stateMessageOf") fun stateMessage(code: STATE_CODE_BMS_DEVICE) = code.stateMessage()

//获取类型
fun STATE_CODE_BMS_DEVICE.stateType(): STATE_CODE_TYPE {
    // Also exhaustive with no else, and each constant appears in exactly one branch, so the order
    // of branches does not change results. Fail codes are spread over several branches. Similar
    // names can map differently: BMS_DEVICE_SYNC_IS_PAUSED gives Ready, while
    // BMS_DEVICE_NET_SYNC_IS_PAUSED gives Warning.
    return when (this) {
        // 未连接
        BMS_DEVICE_STATE_STASIS_SYNC_ING, // 链接停滞
        BMS_DEVICE_STATE_CONNECT_TIMEOUT, // 连接超时
        BMS_DEVICE_STATE_ROGUE, // 是否是乱序数据
        BMS_DEVICE_STATE_SIGNAL_DOES_NOT_EXIST,// 信号消失
        BMS_DEVICE_AGREEMENT_CHANGE,//协议重定向
        BMS_DEVICE_NET_SYNC_FAIL,
        BMS_DEVICE_NET_SYNC_TIMEOUT,
        BMS_DEVICE_STATE_CONNECT_DISCONNECT_START,
        BLUETOOTH_IS_DISABLED,
        BMS_DEVICE_STATE_BT_UNKNOWN,//蓝牙error
        BMS_DEVICE_STATE_UNKNOWN,//当前状态未知
        BMS_DEVICE_STATE_UUID_UNKNOWN, // 设备uuid异常
            -> STATE_CODE_TYPE.Fail

        BMS_DEVICE_STATE_CONNECTED -> STATE_CODE_TYPE.Success // 已连接
        BMS_DEVICE_STATE_CODE_AUTH_GATT_SUCCESS -> STATE_CODE_TYPE.Success
        BMS_DEVICE_STATE_CODE_AUTH_SUCCESS,
        BMS_DEVICE_STATE_CODE_AUTH_START,
        BMS_DEVICE_NET_SYNC_ING,
        BMS_DEVICE_SYNC_SUCCESS,
        BMS_DEVICE_SYNC_ING,
        BMS_DEVICE_KNOWN_AGREEMENT_CHANGE,//已知的协议
        BMS_DEVICE_NET_SYNC_SUCCESS,
        BMS_DEVICE_COMMAND_NAME_UPDATE_END,
        BMS_DEVICE_BLUETOOTH_NOT_BASED,
            -> STATE_CODE_TYPE.Success // 成功

        BMS_DEVICE_NET_SYNC_IS_PAUSED,
        BMS_DEVICE_STATE_REPAIR_BLUETOOTH_MODULE, // 重启蓝牙
        BMS_DEVICE_DATA_DELAY_ING,
        BMS_DEVICE_COMMAND_CHANNEL_LOCKING,//通道锁定
        BMS_DEVICE_COMMAND_NAME_UPDATE_FAIL -> STATE_CODE_TYPE.Warning // 警告

        BMS_DEVICE_STATE_RECONNECTING,
        BMS_DEVICE_STATE_CODE_READY,
        BMS_DEVICE_STATE_CONNECTING,
        BMS_DEVICE_STATE_CONNECTING_START,
        BMS_DEVICE_SYNC_IS_PAUSED,
        DATA_AS_HISTORY,//展示历史
        BMS_DEVICE_COMMAND_NAME_UPDATE_ING //获取名称
            -> STATE_CODE_TYPE.Ready
        BMS_DEVICE_SYNC_FAIL,
            -> STATE_CODE_TYPE.Fail
        BMS_DEVICE_STATE_CODE_AUTH_FAIL,
        BMS_DEVICE_STATE_DISCONNECTED,
        BMS_DEVICE_STATE_AUTH_TIMEOUT// 超时
            -> STATE_CODE_TYPE.Fail  // 失败

        BMS_DEVICE_STATE_CODE_AUTH_GATT_FAIL // 监听服务失败
            -> STATE_CODE_TYPE.Fail  // 失败
    }
}
