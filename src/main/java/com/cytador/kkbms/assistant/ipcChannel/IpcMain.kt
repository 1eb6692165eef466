package com.cytador.kkbms.assistant.ipcChannel

import com.elvishew.xlog.XLog
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.EventBusPermission
import org.greenrobot.eventbus.EventBus

class IpcMain {

    companion object {
        val appCommand = APP_COMMAND

        /**
         * Any exception thrown by post is logged here and not rethrown, so callers never see a
         * failed send.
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

        fun _SEND_APP_COMMAND(code: SEND_APP_COMMAND) {
            try {
                EventBus.getDefault().post(code)
                // Every command is posted. Only the listed ones are also logged.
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

        fun sendBmsState(code: STATE_CODE_BMS_DEVICE) {
            try {
                EventBus.getDefault().post(code)
            } catch (e: Exception) {
                XLog.e("sendBmsState < $code > ", e)
            }
        }

        /**
         * With a callback, the event is posted and the callback is only stored, not run. Stored
         * callbacks are run only by a later call made without one.
         */
        fun sendEventBusPermission(event: EventBusPermission, callBack: ((EventBusPermission) -> Boolean)? = null) {
            try {
                EventBus.getDefault().post(event)
                if (callBack == null) {
                    // Callbacks are tried in insertion order. The first to return true is removed.
                    // The break right after remove stops iterating a list that has just been
                    // modified.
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

        fun startBms(isRs485: Boolean? = null) {
            // A null argument falls back to the current device's RS485 setting.
            val _isRs485 = isRs485 ?: BmsInfoMainConfig.device.isDeviceBasedRS485()
            if (_isRs485) _SEND_BT_COMMAND_CODE(BT_COMMAND_CODE.BT_BMS_START_FORM_RS485)
            else _SEND_BT_COMMAND_CODE(BT_COMMAND_CODE.BT_BMS_START)
        }

        fun startScan() = _SEND_BT_COMMAND_CODE(BT_COMMAND_CODE.BT_SCAN_START)

        fun scanQrCodeStart(callBack: ((barcodeResult: String) -> Unit)?) {
            _SEND_QR_CODE_COMMAND(QR_CODE_COMMAND.SCAN_QR_CODE_START)
            // Each scan start replaces the previous callback, and null clears it.
            _SEND_callBack_QR_CODE_END = callBack
        }

        fun scanQrCodeStop() = _SEND_QR_CODE_COMMAND(QR_CODE_COMMAND.SCAN_QR_CODE_END)

        @Deprecated("deBug")
        fun startBroadcastPackage() = _SEND_BT_COMMAND_CODE(BT_COMMAND_CODE.BT_BMS_BROADCAST_PACKAGE)

        var _SEND_callBack_QR_CODE_END: ((barcodeResult: String) -> Unit)? = null

        /**
         * A callback stays here until it returns true for some event.
         */
        val _SEND_EventBusPermissionCallBackOnTickList: MutableList<(event: EventBusPermission) -> Boolean> = mutableListOf()

    }

}
