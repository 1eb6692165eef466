package com.cytador.kkbms.assistant.ui.bmsInfo.batInfoPage

import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.ipcChannel.STATE_CODE_BMS_DEVICE
import com.cytador.kkbms.assistant.util.TowerBmsBusModelItem
import com.cytador.kkbms.assistant.util.isKktNameValid
import com.cytador.kkbms.assistant.util.launchInMainThread

class ShowBatInfoPageElement {

    /**
     * Each rejection reports through onCallBack and returns; otherwise the callback passes to
     * Rs485CommandAction.
     */
    fun sendRs485Command(busModelCommand: TowerBmsBusModelItem, onCallBack: ((err: Error?) -> Unit)? = null) {
        val device = BmsInfoMainConfig.device
        if (!device.isDeviceBasedRS485) {
            onCallBack?.invoke(Error("此设备不支持此功能"))
            return
        }
        // Level 3 and above needs a score of at least 85 plus user-submitted authorization, unless
        // the debug ignore flag is set.
        if (busModelCommand.level >= 3) {
            if (bConfig.hazardAuthorizationScore < 85) {
                onCallBack?.invoke(Error("您的风险能力验证分数低于85分无法执行危险操作"))
                return
            }
            if (!device.basedRs485.isUserSubmissionAuth) {
                if (!bConfig._debug._DEBUG_IGNORE_RISK_AUTHORIZATION) {
                    onCallBack?.invoke(Error("此命令需要权限风险指令执行授权"))
                    return
                }
            }
        }
        // Sensitive commands need enough charging history recorded for this device
        val isKktNameMac = isKktNameValid(BmsInfoMainConfig.device.bleName, BmsInfoMainConfig.macAddress)
        // Charging checks apply only when the name/MAC pair is not valid and the command asks for
        // it; 160 or more tracker events skip them.
        if (!isKktNameMac && busModelCommand.rechargeableAuth) {
            if (device.store.lastSocTrackerEventGenId < 160L) {
                if (device.store.realChargingQuantity < 5L) {
                    onCallBack?.invoke(Error("此设备充电次数低于5次 拒绝提供敏感修改"))
                    if (bConfig._debug.isRs485NextChargeTag) {
                        BmsInfoMainConfig.device.store.realChargingQuantity = 5L
                    }
                    return
                }
                // For example, 660000 gives 660 * 60 = 39600, inside the range; 0 fails it.
                val maxDirtyDriveTime = (device.store.maximumRealChargingTime / 1000) * 60
                if (maxDirtyDriveTime !in 10L until 10000000L) {
                    onCallBack?.invoke(Error("此设备未发现10分钟以上的充电记录 拒绝提供敏感修改"))
                    if (bConfig._debug.isRs485NextChargeTag) {
                        BmsInfoMainConfig.device.store.maximumRealChargingTime = 660000L
                        BmsInfoMainConfig.device.store.chargingCertificationtDeviceSN = device.deviceSN
                    }
                    return
                }
                // On mismatch the counters reset to zero, so the next call fails the charge-count
                // check.
                if (device.store.chargingCertificationtDeviceSN != device.deviceSN) {
                    onCallBack?.invoke(Error("此设备名称已被变更 需要重新完成充电鉴权"))
                    BmsInfoMainConfig.device.store.chargingCertificationtDeviceSN = device.deviceSN
                    BmsInfoMainConfig.device.store.realChargingQuantity = 0
                    BmsInfoMainConfig.device.store.maximumRealChargingTime = 0
                    return
                }
            }
        }
        // Channel state is set before the command runs on the main thread.
        BmsInfoMainConfig.deviceStatusCode = STATE_CODE_BMS_DEVICE.BMS_DEVICE_COMMAND_CHANNEL_LOCKING
        BmsInfoMainConfig.isSendCommandMutual.set(true)
        launchInMainThread { Rs485CommandAction(busModelCommand, onCallBack) }
    }
}
