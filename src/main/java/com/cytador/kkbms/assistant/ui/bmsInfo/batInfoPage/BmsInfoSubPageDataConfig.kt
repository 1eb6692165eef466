/*
 * Renders the battery correction screens and sends the commands they build over the RS485 path:
 * capacity, series count and device code, cell voltage thresholds, current thresholds, MOS
 * temperature, and a raw command console. Each screen finds its device from the macAddress
 * argument or from SubDataCorrection.macAddress, seeds remembered text fields from it once, and
 * filters each keystroke with a validator lambda. Button handlers parse the text, build a
 * TowerBmsBusModelItem and pass it to sendAnyComd, which must clear isNext before
 * ShowBatInfoPageElement.sendRs485Command runs. On the voltage screen, a remembered lock guards
 * the list overload and also disables the single-value buttons.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo.batInfoPage

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.hjq.toast.Toaster
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.ui.bmsInfo.contBmsPage.SubDataCorrection
import com.cytador.kkbms.assistant.ui.config.element.SingleChoiceSegmentedButton
import com.cytador.kkbms.assistant.ui.config.element.SingleInput
import com.cytador.kkbms.assistant.ui.config.element.SingleTitle
import com.cytador.kkbms.assistant.ui.element.AccordionElevatedCard
import com.cytador.kkbms.assistant.ui.element.AccordionElevatedCardItemType
import com.cytador.kkbms.assistant.ui.element.AccordionSetValueCard
import com.cytador.kkbms.assistant.ui.element.AccordionSetValueCardItemType
import com.cytador.kkbms.assistant.ui.theme.ColorConfigPage
import com.cytador.kkbms.assistant.util.BmsBusModelCommandTB
import com.cytador.kkbms.assistant.util.CellVoltageProtectionCommandBuilder
import com.cytador.kkbms.assistant.util.Shake
import com.cytador.kkbms.assistant.util.TowerBmsBusModelItem
import com.cytador.kkbms.assistant.util.launchInMainThread
import unnamed.TowerBms485TtlHelper

/**
 * Holds no state of its own; what it reads lives in remembered Compose values, the device objects
 * from BmsInfoMainConfig, bConfig and the Shake throttle.
 */
object BmsInfoSubPageDataConfig {
    // isBatch 是否是batch进行 正常都是false  为true时跳过防抖检测
    fun isNext(selectedBtn: TowerBmsBusModelItem, selectedBtnType: String, isBatch:Boolean = false): Boolean {
        // The checks run in a fixed order and stop at the first failure, showing one toast:
        // revoked permission, hidden item, type mismatch, the Shake window of 2300 under one
        // constant key, then stale data. Both sendAnyComd overloads gate on this, so a condition
        // added here applies to single and batch sends alike.
        if (bConfig.isRs485ComdPermissionRevoked()) {
            Toaster.show("您当前没有权限修改此电池")
            return false
        }
        if (selectedBtn.isHide) {
            Toaster.show("此功能暂未开放")
            return false
        }
        // selectedBtnType is the type the caller expects the item to have, such as "TB"; an item
        // whose type differs is refused here.
        if (selectedBtn.type != selectedBtnType) {
            Toaster.show("程序内部出错，执行请求被拒绝")
            return false
        }
        // Batch calls skip this check, so the items of one list are not tested against the shared
        // throttle key one after another.
        if (!isBatch && Shake.isset("SEND_MESS_COMD_SHAKE_FOR_RS485", 2300))  {
            Toaster.show("点太快了 稍等一下哦")
            return false
        }
        // The limit is strict: a stagnantTime of exactly 30 still passes, while 31 is refused
        // unless the debug flag below is set.
        if (BmsInfoMainConfig.stagnantTime > 30) {
            if (!bConfig._debug._DEBUG_IGNORE_UPDATE_STALLED){ // DEBUG 模式 跳过此检测
                Toaster.show("此电池超过30秒未更新数据，不允许执行")
                return false
            }
        }
        return true
    }
    /**
     * Single send: it toasts either success or the error's message, then forwards the same Error?
     * (null on success) to onCallBack, so callers need not toast again. Because isNext is called
     * without isBatch, this path is throttled.
     */
    fun sendAnyComd(selectedBtn: TowerBmsBusModelItem,selectedBtnType: String, onCallBack: ((Error?) -> Unit)? = null) {
        if (!isNext(selectedBtn, selectedBtnType)) return
        if (selectedBtn.type != selectedBtnType) {
            Toaster.show("程序内部出错，执行请求被拒绝")
            return
        }
        ShowBatInfoPageElement.sendRs485Command(selectedBtn) {
            if (it != null) {
                Toaster.show("执行失败："+it.message)
            } else {
                Toaster.show("执行成功")
            }
            onCallBack?.invoke(it)
        }
    }
    /**
     * Batch send: it runs inside launchInMainThread and gates each item with isBatch = true.
     * Unlike the single overload it shows no success or failure toasts; every outcome reaches the
     * caller only through onCallBack, paired with the item it belongs to.
     */
    fun sendAnyComd(selectedBtn: List<TowerBmsBusModelItem>,selectedBtnType: String, onCallBack: ((Error?,TowerBmsBusModelItem) -> Unit)? = null) {
        launchInMainThread {
            // 批量依次发送，每条命令完成后回调
            for ((index, item) in selectedBtn.withIndex()) {
                // A refused item ends the whole loop. Items already handed to sendRs485Command
                // stay sent. None of the remaining items are sent, and onCallBack is invoked with
                // an error for the refused item and each remaining one.
                if (!isNext(item, selectedBtnType, true)) {
                    // Example: with four commands and the third refused at index 2, subList(2, 4)
                    // reports the third and fourth with the refusal error, while the first two
                    // have already been passed to sendRs485Command.
                    selectedBtn.subList(index, selectedBtn.size).forEach { onCallBack?.invoke(Error("执行请求被拒绝"), it) }
                    return@launchInMainThread
                }
                // The item is captured per iteration, so each completion callback reports the
                // command it belongs to.
                ShowBatInfoPageElement.sendRs485Command(item) {
                    onCallBack?.invoke(it, item)
                }
            }
        }
    }
    /**
     * Shared action row for every screen. When isLocked is set, a notice replaces the button, so
     * onClick cannot fire at all; both branches end with the same 20 dp spacer. A null onClick
     * gives a button that does nothing.
     */
    @Composable
    fun tailComdBtnContent(text: String = "确认变更", isLocked:Boolean = false, onClick: (() -> Unit)? = null) {
        if (isLocked) {
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                Text("当前存在进行中的任务已锁定，请稍后操作", color = ColorConfigPage.textTitleSecondly, style = MaterialTheme.typography.labelMedium.copy(fontSize = 10.sp))
            }
            Spacer(Modifier.height(20.dp))
        } else {
            Box(modifier = Modifier.fillMaxWidth(),contentAlignment = Alignment.Center) {
                Button(onClick= { onClick?.invoke() }, modifier = Modifier.height(45.dp).fillMaxWidth(0.85f).padding(top=5.dp), shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = Color.Black, contentColor = Color.White, disabledContainerColor = ColorConfigPage.textTitleSecondly, disabledContentColor = Color.White)) {
                    Text(text)
                }
            }
            Spacer(Modifier.height(20.dp))
        }
    }
    /**
     * Capacity, series count and device code screen.
     */
    @Composable
    fun ShowSubDataCorrectionRoutine(macAddress: String? = null) {
        // The elvis chain returns before any UI is emitted when neither macAddress nor
        // SubDataCorrection.macAddress is set; the other screens use the same fallback.
        val device = BmsInfoMainConfig.getDevice(macAddress ?: SubDataCorrection.macAddress ?: return)
        val context = LocalContext.current
        Column(modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 10.dp, vertical = 10.dp),verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start){
            // remember has no keys, so these fields keep the values read on first composition;
            // later updates to the device do not overwrite what the user is editing.
            val ratedCapacity = remember  { mutableStateOf(device.ratedCapacity.toString()) }  // 额定容量
            // Removing "-" shows the magnitude of a negative reading: a trueCapacity of -50.0
            // starts the field as "50.0".
            val trueCapacity = remember  { mutableStateOf(device.trueCapacity.toString().replace("-", "")) }  // 实际容量
            val seriesJoinSize = remember  { mutableStateOf(device.seriesJoinSize.toString()) }  // 串联数量
            val deviceSN = remember { mutableStateOf(device.deviceSN) }  // 设备编码
            val seriesJoinMode = remember { mutableStateOf(if (device.seriesJoinSize > 16) 0 else 3) } // 串电池单元配置
            // The two flags turn true once their field holds a parseable number, and drop back on
            // empty, trailing-dot or rejected input; they feed the capacity button below.
            val isSetTrueCapacity = remember { mutableStateOf(false) } // 实际容量输入有效
            val isSetRatedCapacity = remember { mutableStateOf(false) } // 额定容量输入有效
            val showDeviceSNConfirm = remember { mutableStateOf(false) } // 显示设置设备编码按钮
            val modelInput = listOf(
                "您可以在电池铭牌/喷码 找到此数据",
            )
            // Each validator returns whether the keystroke is accepted. Traced on the rated field:
            // "" and "12." skip the regex, are accepted and clear the flag; "12.5" matches and
            // sets it; "1.2." has an earlier dot, so it reaches the regex, fails and is rejected.
            val modelItemType = listOf(
                AccordionSetValueCardItemType("额定容量:",null, ratedCapacity,"AH","两位小数或整数", null){
                    // 允许空值及末尾单个小数点的中间输入
                    if (it.isNotEmpty() && (it.last() != '.' || it.indexOf('.') < it.length - 1)) {
                        if (Regex("^(\\d+\\.\\d+|\\d+)\$|^$").containsMatchIn(it)) {
                            if (it.toDoubleOrNull() != null) isSetRatedCapacity.value = true
                            true
                        } else {
                            isSetRatedCapacity.value = false
                            false
                        }
                    } else {
                        isSetRatedCapacity.value = false
                        true
                    }
                },
                AccordionSetValueCardItemType("实际容量:",null, trueCapacity,"AH","两位小数或整数", null){
                    // Same acceptance rules as the rated capacity validator, applied to the actual
                    // capacity and its own flag.
                    if (it.isNotEmpty() && (it.last() != '.' || it.indexOf('.') < it.length - 1)) {
                        if (Regex("^(\\d+\\.\\d+|\\d+)\$|^$").containsMatchIn(it)) {
                            if (it.toDoubleOrNull() != null) isSetTrueCapacity.value = true
                            true
                        } else {
                            isSetTrueCapacity.value = false
                            false
                        }
                    } else {
                        isSetTrueCapacity.value = false
                        true
                    }
                }
            )
            AccordionSetValueCard.show(title = "额定容量", description = modelInput, itemList = modelItemType) {
                // The button appears once either field has held a parseable value and writes the
                // edited capacities (0x64/0x65).
                CapacityCorrectionButton(isSetTrueCapacity, isSetRatedCapacity, trueCapacity, ratedCapacity)()
            }
            Spacer(Modifier.height(35.dp))
            AccordionSetValueCard.show(title = "串联/并联 数量", description = listOf("您可以在电池铭牌规格 找到此数据"), itemList = listOf(
                AccordionSetValueCardItemType("串联数量:",null, seriesJoinSize,"串(S)","(整数)默认单体数量评估",null) {
                    // Digits only, so a sign or a decimal point is rejected while typing; the
                    // button then checks the number against isNextForInt's default range of -50 to
                    // 125.
                    it.isEmpty() || Regex("^(\\d+)$").containsMatchIn(it)
                }
            )) { tailComdBtnContent { isNextForInt(seriesJoinSize.value) } }
            Spacer(Modifier.height(25.dp))
            val deviceSNHint = remember { mutableStateOf("如：BT106003012SZKK231231166") }
            // Called on each change of the device code. An empty value hides the submit button,
            // and a string of letters, digits, - and _ shows it. Anything else only raises a
            // toast, rate-limited by Shake.setTick with a 5500 window, and leaves
            // showDeviceSNConfirm as it was.
            SingleInput(
                modifier = Modifier.padding(top = 10.dp, bottom = 10.dp),
                title = "设置设备编码",
                description = "您可以通过此设置设备新的名称(5-31位) 仅支持 字母,数字,-,_\n推荐BT10开头，通常前四位不显示在BT名称",
                placeholder = deviceSNHint,
                input = deviceSN,
            ) {
                if (it.isEmpty()) {
                    showDeviceSNConfirm.value = false
                } else {
                    // containsMatchIn with both anchors needs the whole string to match, so
                    // "BT10-A_1" passes and "BT10 A" fails.
                    if (Regex("^[a-zA-Z0-9_-]+\$").containsMatchIn(it)) {
                        showDeviceSNConfirm.value = true
                    } else {
                        Shake.setTick("8FDCBAC0225F", 5500) {
                            Toaster.show("设备编码仅支持 字母,数字,-,_")
                        }
                    }
                }
            }
            // Length is checked only on submit, with inclusive bounds of 5 to 31: "BT10" (4
            // characters) is refused, while a 5-character code goes on to be built and sent. A
            // null from markSetDeviceSN ends in a toast instead of a send.
            if (showDeviceSNConfirm.value) tailComdBtnContent("设置新设备编码", isLocked = false) {
                if (deviceSN.value.isEmpty()) {
                    Toaster.show("设备编码为空")
                    return@tailComdBtnContent
                }
                if (deviceSN.value.length < 5 || deviceSN.value.length > 31) {
                    Toaster.show("设备编码长度应当在5-31之间")
                    return@tailComdBtnContent
                }
                BmsBusModelCommandTB.markSetDeviceSN(deviceSN.value)?.let {
                    sendAnyComd(it,"TB")
                } ?: Toaster.show("合成设备编码失败")
            }
        }
    }
    /**
     * Cell voltage screen: six threshold fields, a chemistry preset that writes four of them in
     * one batch, and one button per field. Thresholds are typed in millivolts, e.g. 3.65 V as
     * 3650.
     */
    @Composable
    fun ShowSubDataCorrectionVoltage(macAddress: String? = null) {
        val config = BmsInfoMainConfig
        val device = config.getDevice(macAddress ?: SubDataCorrection.macAddress ?: return)
        val overCellVol = remember { mutableStateOf(device.singerThresholds.overCellVol.toString()) }     // 电池单体过压阈值
        val recoverCellVol = remember { mutableStateOf(device.singerThresholds.recoverCellVol.toString()) }    // 电池单体过压恢复保护阈值
        // The delay fields are converted with toInt() before display, so they start as whole
        // numbers, matching their digits-only validators.
        val overTimeCellVol = remember { mutableStateOf(device.singerThresholds.overTimeCellVol.toInt().toString()) }   // 单体过压上报延时阈值
        val underCellVol = remember { mutableStateOf(device.singerThresholds.underCellVol.toString()) }   // 单体欠压阈值
        val underRecoverCellVol = remember { mutableStateOf(device.singerThresholds.underRecoverCellVol.toString()) } // 单体欠压恢复阈值
        val underTimeCellVol = remember { mutableStateOf(device.singerThresholds.underTimeCellVol.toInt().toString()) } // 单体欠压上报延时阈值
        // Set when the preset batch starts. While it is true, the preset button refuses and every
        // single-value button below renders locked. It is cleared by a builder failure or by the
        // callback for the last command.
        val batchMutualExclusion = remember { mutableStateOf(false) } // 批处理互斥锁
        val context = LocalContext.current
        Column(modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 10.dp, vertical = 10.dp),verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start){
            Spacer(Modifier.height(25.dp))
            // The range strings are labels only; the values actually written come from the when
            // block in the preset handler, keyed by id. Id 99 marks no selection.
            val typeList = listOf(
                AccordionElevatedCardItemType("未选择 (NULL)",     "1.50 – 4.35", id = 99, isDefaultChecked = true),
                AccordionElevatedCardItemType("磷酸铁锂 (FePO)",   "2.00 – 3.65", id = 1),
                AccordionElevatedCardItemType("标压三元 (NCM)",    "3.00 – 4.20", id = 2),
                AccordionElevatedCardItemType("高压聚合 (NCM-HV)", "3.00 – 4.35", id = 3),
                AccordionElevatedCardItemType("锰酸锂 (LiMn₂O₄)", "3.00 – 4.28", id = 4),
                AccordionElevatedCardItemType("钛酸锂 (LTO)",       "1.50 – 2.80", id = 5),
                AccordionElevatedCardItemType("钠离子电池 (SIB)",  "2.30 – 3.80", id = 6),
            )
            // Starts on the id 99 entry, so the preset button stays hidden until a chemistry is
            // picked.
            val selectedProtocol = remember { mutableStateOf<AccordionElevatedCardItemType?>(typeList.first()) }

            AccordionElevatedCard.show("能源类型(快速配置)", listOf("按照能源类型自动选择电池单体电压范围"),typeList,selectedProtocol)
            if (selectedProtocol.value != null && selectedProtocol.value?.id != 99) {
                Spacer(Modifier.height(10.dp))
                // The greedy regex drops the parenthesised part, so "钛酸锂 (LTO)" becomes "钛酸锂 "
                // with its trailing space.
                val bindKey = selectedProtocol.value?.name?.replace(Regex("\\(.*\\)"), "")
                tailComdBtnContent("一键设置为 ${bindKey}") {
                    if (batchMutualExclusion.value) {
                        Toaster.show("当前存在进行中的批处理任务已锁定，请稍后操作")
                        return@tailComdBtnContent
                    }
                    batchMutualExclusion.value = true
                    // The fields are updated before any command is built, so the screen shows the
                    // preset even if building fails. Only the four voltage thresholds change; both
                    // delay fields keep their values. For id 1 this writes 3650, 3400, 2500 and
                    // 2900 mV.
                    when (selectedProtocol.value?.id) {
                        1 -> { overCellVol.value = "3650"; recoverCellVol.value = "3400"; underCellVol.value = "2500"; underRecoverCellVol.value = "2900" }
                        2 -> { overCellVol.value = "4200"; recoverCellVol.value = "4100"; underCellVol.value = "3000"; underRecoverCellVol.value = "3100" }
                        3 -> { overCellVol.value = "4350"; recoverCellVol.value = "4250"; underCellVol.value = "3000"; underRecoverCellVol.value = "3100" }
                        4 -> { overCellVol.value = "4280"; recoverCellVol.value = "4180"; underCellVol.value = "3000"; underRecoverCellVol.value = "3100" }
                        5 -> { overCellVol.value = "2800"; recoverCellVol.value = "2700"; underCellVol.value = "1500"; underRecoverCellVol.value = "1600" }
                        6 -> { overCellVol.value = "3800"; recoverCellVol.value = "3700"; underCellVol.value = "2300"; underRecoverCellVol.value = "2400" }
                        else -> { overCellVol.value = ""; recoverCellVol.value = ""; underCellVol.value = ""; underRecoverCellVol.value = "" }
                    }
                    // All four commands are built before anything is sent, so a builder that
                    // returns null for any of them means none is sent, and the lock is cleared.
                    val overValue = overCellVol.value.toIntOrNull() ?: return@tailComdBtnContent
                    val cmd1 = CellVoltageProtectionCommandBuilder.markVoltageComdTB(CellVoltageProtectionCommandBuilder.CellVoltageCommandType.OVER_VOLTAGE_THRESHOLD, overValue)
                    if (cmd1 == null) {
                        batchMutualExclusion.value = false
                        Toaster.show("过压保护阈值 生成命令失败")
                        return@tailComdBtnContent
                    }
                    val recoverValue = recoverCellVol.value.toIntOrNull() ?: return@tailComdBtnContent
                    val cmd2 = CellVoltageProtectionCommandBuilder.markVoltageComdTB(CellVoltageProtectionCommandBuilder.CellVoltageCommandType.OVER_VOLTAGE_RECOVER, recoverValue)
                    if (cmd2 == null) {
                        batchMutualExclusion.value = false
                        Toaster.show("过压恢复阈值 生成命令失败")
                        return@tailComdBtnContent
                    }
                    val underValue = underCellVol.value.toIntOrNull() ?: return@tailComdBtnContent
                    val cmd3 = CellVoltageProtectionCommandBuilder.markVoltageComdTB(CellVoltageProtectionCommandBuilder.CellVoltageCommandType.UNDER_VOLTAGE_THRESHOLD, underValue)
                    if (cmd3 == null) {
                        batchMutualExclusion.value = false
                        Toaster.show("欠压保护阈值 生成命令失败")
                        return@tailComdBtnContent
                    }
                    val underRecoverValue = underRecoverCellVol.value.toIntOrNull() ?: return@tailComdBtnContent
                    val cmd4 = CellVoltageProtectionCommandBuilder.markVoltageComdTB(CellVoltageProtectionCommandBuilder.CellVoltageCommandType.UNDER_VOLTAGE_RECOVER, underRecoverValue)
                    if (cmd4 == null) {
                        batchMutualExclusion.value = false
                        Toaster.show("欠压恢复阈值 生成命令失败")
                        return@tailComdBtnContent
                    }
                    // isBatch lets the four commands go out without the throttle. The lock is
                    // matched on cmd4's name. A refusal also reports every remaining item, cmd4
                    // included, so the lock is released on refusal as well as on completion.
                    sendAnyComd(listOf(cmd1,cmd2,cmd3,cmd4),"TB") { _, s ->
                        // 最后一条命令完成后解除锁定
                        if (s.name == cmd4.name) batchMutualExclusion.value = false
                    }
                }
            }
            Spacer(Modifier.height(20.dp))
            // Each single-value card follows the same pattern: a digits-only validator, a button
            // disabled by the batch lock, toIntOrNull, then one command of the matching
            // CellVoltageCommandType through the throttled single send.
            AccordionSetValueCard.show("单体过压保护电压", listOf("是指电池最高设计电压值，如铁锂3.65三元4.2"), listOf(AccordionSetValueCardItemType("保护电压",null, overCellVol,"mV","(整数)毫伏 3.65 -> 3650",null){ it.isEmpty() || Regex("^(\\d+)$").containsMatchIn(it) }
            )){
                // A value that does not parse, such as an empty field, is refused with a toast
                // before any command is built.
                tailComdBtnContent(isLocked = batchMutualExclusion.value) {
                    val value = overCellVol.value.toIntOrNull()
                    if (value == null) {
                        Toaster.show("无法识别值的数据有效性")
                        return@tailComdBtnContent
                    }
                    CellVoltageProtectionCommandBuilder.markVoltageComdTB(CellVoltageProtectionCommandBuilder.CellVoltageCommandType.OVER_VOLTAGE_THRESHOLD, value)?.let {
                        sendAnyComd(it, "TB")
                    } ?: Toaster.show("过压保护阈值 生成命令失败")
                }
            }
            Spacer(Modifier.height(20.dp))
            // Same flow, writing OVER_VOLTAGE_RECOVER.
            AccordionSetValueCard.show("单体过压恢复电压", listOf("电池电压恢复到安全阈值"), listOf(AccordionSetValueCardItemType("保护电压",null, recoverCellVol,"mV","(整数)毫伏 3.65 -> 3650",null){ it.isEmpty() || Regex("^(\\d+)$").containsMatchIn(it) }
            )){
                tailComdBtnContent(isLocked = batchMutualExclusion.value) {
                    val value = recoverCellVol.value.toIntOrNull()
                    if (value == null) {
                        Toaster.show("无法识别值的数据有效性")
                        return@tailComdBtnContent
                    }
                    CellVoltageProtectionCommandBuilder.markVoltageComdTB(CellVoltageProtectionCommandBuilder.CellVoltageCommandType.OVER_VOLTAGE_RECOVER, value)?.let {
                        sendAnyComd(it, "TB")
                    } ?: Toaster.show("过压恢复阈值 生成命令失败")
                }
            }
            Spacer(Modifier.height(20.dp))
            // The digits-only validator keeps the delay in whole seconds; the action row is
            // delegated and receives the batch lock along with this field.
            AccordionSetValueCard.show("单体过压保护延时", listOf("是指电池超过了最高设计电压值，强制中断"), listOf(AccordionSetValueCardItemType("保护延时",null, overTimeCellVol,"S","默认1S",null){ it.isEmpty() || Regex("^(\\d+)$").containsMatchIn(it) }
            )){ BmsInfoSubPageDataConfigShowSubDataCorrectionVoltage7(batchMutualExclusion, overTimeCellVol) }

            Spacer(Modifier.height(20.dp))
            // Same flow, writing UNDER_VOLTAGE_THRESHOLD.
            AccordionSetValueCard.show("单体欠压保护电压", listOf("是指电池最低保护电压，以避免照成不可逆的损伤"), listOf(AccordionSetValueCardItemType("保护电压",null, underCellVol,"mV","(整数)毫伏 3.65 -> 3650",null){ it.isEmpty() || Regex("^(\\d+)$").containsMatchIn(it) }
            )){
                tailComdBtnContent(isLocked = batchMutualExclusion.value) {
                    val value = underCellVol.value.toIntOrNull()
                    if (value == null) {
                        Toaster.show("无法识别值的数据有效性")
                        return@tailComdBtnContent
                    }
                    CellVoltageProtectionCommandBuilder.markVoltageComdTB(CellVoltageProtectionCommandBuilder.CellVoltageCommandType.UNDER_VOLTAGE_THRESHOLD, value)?.let {
                        sendAnyComd(it, "TB")
                    } ?: Toaster.show("欠压保护阈值 生成命令失败")
                }
            }
            Spacer(Modifier.height(20.dp))
            // Same flow, writing UNDER_VOLTAGE_RECOVER; the preset also overwrites this field.
            AccordionSetValueCard.show("单体欠压恢复电压", listOf("是指电池最低电压恢复到安全阈值"), listOf(AccordionSetValueCardItemType("欠压恢复",null, underRecoverCellVol,"mV","(整数)毫伏 3.65 -> 3650",null){ it.isEmpty() || Regex("^(\\d+)$").containsMatchIn(it) }
            )){
                tailComdBtnContent(isLocked = batchMutualExclusion.value) {
                    val value = underRecoverCellVol.value.toIntOrNull()
                    if (value == null) {
                        Toaster.show("无法识别值的数据有效性")
                        return@tailComdBtnContent
                    }
                    CellVoltageProtectionCommandBuilder.markVoltageComdTB(CellVoltageProtectionCommandBuilder.CellVoltageCommandType.UNDER_VOLTAGE_RECOVER, value)?.let {
                        sendAnyComd(it, "TB")
                    } ?: Toaster.show("欠压恢复阈值 生成命令失败")
                }
            }


            Spacer(Modifier.height(20.dp))
            // Under-voltage delay, in whole seconds like the over-voltage delay; its action row
            // also receives the batch lock.
            AccordionSetValueCard.show("单体欠压保护延时", listOf("是指检测欠压恢复的时间间隔"), listOf(AccordionSetValueCardItemType("保护延时",null, underTimeCellVol,"S","默认32S",null){ it.isEmpty() || Regex("^(\\d+)$").containsMatchIn(it) }
            )){ ShowSubDataCorrectionVoltageLambda13(batchMutualExclusion, underTimeCellVol)() }
        }
    }
    /**
     * Submit-time check for decimal values, in this order: parse, inclusive range (1.0 to 120.0 by
     * default), then at most two decimals. "120.5" fails the range; "12.345" is in range but fails
     * the format; "1e2" parses as 100.0 and is then rejected by the format regex.
     */
    fun isNextForFloat(value:String, rangeBegin:Double = 1.0, rangeLast:Double = 120.0): Boolean {
        val voltageValue = value.toDoubleOrNull()
        if (voltageValue == null) {
            Toaster.show("无法识别值的数据有效性")
            return false
        }
        if(voltageValue !in rangeBegin..rangeLast) {
            Toaster.show("输入值的范围不在有效范围数据内")
            return false
        }
        if (!Regex("^\\d+\$|^\\d+\\.\\d{1,2}\$").containsMatchIn(value)) {
            Toaster.show("数据值只允许整数/小数后两位内")
            return false
        }
        return true
    }
    /**
     * Integer counterpart: toIntOrNull, inclusive range (-50 to 125 by default), then a
     * digits-only format check. "16" passes, "200" fails the range, and "+16" parses to 16 but is
     * rejected by the format check.
     */
    fun isNextForInt(value:String, rangeBegin:Int = -50, rangeLast:Int = 125): Boolean {
        val voltageValue = value.toIntOrNull()
        if (voltageValue == null) {
            Toaster.show("无法识别值的数据有效性")
            return false
        }
        if(voltageValue !in rangeBegin..rangeLast) {
            Toaster.show("输入值的范围不在有效范围数据内")
            return false
        }
        if (!Regex("^\\d+\$|^\\d+\\.0+\$").containsMatchIn(value)) {
            Toaster.show("数据值只允许整数")
            return false
        }
        return true
    }
    /**
     * Keystroke filter for decimal fields; it returns whether to accept the text. The first branch
     * accepts when the first dot is the last character: "12." has its dot at index 2, which equals
     * length - 1, while "1.2." has its first dot at 1, so it falls through to the regex and is
     * rejected.
     */
    fun isPassInputValueForFloat(value:String): Boolean {
        // 允许格式：
        // 1. 数字+小数点 (如 "123.", "0.")
        // 2. 数字+小数点+数字 (如 "123.45", "0.1")
        // 3. 纯数字 (如 "100", "0")
        // 4. 空字符串 (允许删除操作)
        if (value.isNotEmpty() && value.last() == '.' && value.indexOf('.') >=  value.length - 1) {
            return true
        }
        return value.isEmpty() || Regex("^\\d+\$|^\\d+\\.\\d+\$").containsMatchIn(value)
    }
    /**
     * Keystroke filter for whole numbers: the text must be empty or digits only, so signs and
     * decimal points are rejected.
     */
    fun isPassInputValueForInt(value:String): Boolean = value.isEmpty() || Regex("^(\\d+)$").containsMatchIn(value)
    /**
     * Raw command console. protocolType is used both to build each item and as the type isNext
     * expects. The mode, command text and newline text are written back to the device object on
     * each edit, so they are kept when the screen is left and opened again.
     */
    @Composable
    fun ShowSubDataCorrectionDevSend(macAddress: String? = null, protocolType: String = "TB") {
        val device = BmsInfoMainConfig.getDevice(macAddress ?: SubDataCorrection.macAddress ?: return)
        val selectedCommandTypeIndex = remember  { mutableStateOf(device.sendComd_TypeIndex) }
        val command = remember  { mutableStateOf(device.sendComd_command) }
        // The stored newline holds real CR and LF characters; they are shown as typed-out escapes,
        // so CR LF appears as the four characters \r\n.
        val newlineUint = remember  { mutableStateOf(device.sendComd_newlineUint.replace("\r","\\r").replace("\n","\\n")) }
        val context = LocalContext.current
        Column(modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 10.dp, vertical = 10.dp),verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start){
            if (selectedCommandTypeIndex.value == 2) {
                val newlineUintText = remember  { mutableStateOf("如：\r\n") }
                SingleInput(modifier = Modifier
                    .padding(top = 10.dp, bottom = 10.dp), input = newlineUint, title = "换行符类型", description = "", placeholder = newlineUintText, height = 50.dp){
                    // Stores the text as typed, escapes included; the send handler turns \r, \n
                    // and \0 back into control characters.
                    device.sendComd_newlineUint = it
                }
            }
            // Index 0 is HEX, 1 is UTF8, and 2 is UTF8 plus newline; both the send handler and the
            // newline field above branch on this index.
            SingleChoiceSegmentedButton(
                modifier = Modifier.padding(start = 10.dp, end = 10.dp),
                options = listOf("HEX","UTF8","UTF8+换行"),
                selectedIndex = selectedCommandTypeIndex
            ) { index, _ ->
                selectedCommandTypeIndex.value = index
                device.sendComd_TypeIndex = index
            }
            val commandHintText = remember { mutableStateOf("") }
            SingleInput(modifier = Modifier
                .padding(top = 10.dp, bottom = 10.dp), input = command, title = "执行指令", description = "", placeholder = commandHintText, height = 120.dp
            ){
                device.sendComd_command = it
            }
            tailComdBtnContent("执行此指令") {
                if (selectedCommandTypeIndex.value == 1) {
                    sendAnyComd(TowerBmsBusModelItem.any(command.value.toByteArray(charset("UTF-8")),null,protocolType),protocolType)
                }
                if (selectedCommandTypeIndex.value == 2) {
                    // Escapes are undone only at send time. Example: the command "AT" with newline
                    // text \r\n sends the bytes 41 54 0D 0A.
                    val newLineUint =    newlineUint.value.replace("\\r","\r").replace("\\n","\n").replace("\\0","\u0000")
                    sendAnyComd(TowerBmsBusModelItem.any((command.value + newLineUint).toByteArray(charset("UTF-8")),null,protocolType),protocolType)
                }
                if (selectedCommandTypeIndex.value == 0) {
                    // Every character that is not a hex digit is dropped, so "01 03-0a" becomes
                    // "01030a"; a 0x prefix loses only the x, so "0x01" becomes "001".
                    val comdHexFormat = command.value.filter{ it in '0'..'9' || it in 'a'..'f' ||  it in 'A'..'F' }.toString()
                    // If hexStr returns null, the send is abandoned with a toast.
                    val bin = TowerBms485TtlHelper.hexStr(comdHexFormat) ?: let {
                        Toaster.show("无法格式化此数据到BIN")
                        return@tailComdBtnContent
                    }
                    sendAnyComd(TowerBmsBusModelItem.any(bin,null,protocolType),protocolType)
                }
            }
            Spacer(Modifier.height(20.dp))
            SingleTitle(title = "内置命令", description = "执行KKBMS内部查询指令")
            Spacer(Modifier.height(20.dp))
            // Each built-in query sends a constant frame under a fixed name. The !! means a
            // literal that hexStr cannot parse throws instead of toasting. These go through the
            // throttled single send, so a second tap inside the window is refused.
            tailComdBtnContent("查询设备SN名称") {
                sendAnyComd(TowerBmsBusModelItem.any(TowerBms485TtlHelper.hexStr("01 03 03 E8 00 0D 04 7F")!!,"查询设备SN名称",protocolType),protocolType)
            }
            tailComdBtnContent("查询模拟量C3") {
                sendAnyComd(TowerBmsBusModelItem.any(TowerBms485TtlHelper.hexStr("01 03 00 00 00 1D 85 C3")!!,"查询模拟量C3",protocolType),protocolType)
            }
            tailComdBtnContent("查询模拟量C2") {
                sendAnyComd(TowerBmsBusModelItem.any(TowerBms485TtlHelper.hexStr("01 03 00 00 00 1E C5 C2")!!,"查询模拟量C2",protocolType),protocolType)
            }
            tailComdBtnContent("查询开关量") {
                sendAnyComd(TowerBmsBusModelItem.any(TowerBms485TtlHelper.hexStr("01 01 00 00 00 34 3D DD")!!,"查询开关量",protocolType),protocolType)
            }
            tailComdBtnContent("查询阈值配置") {
                sendAnyComd(TowerBmsBusModelItem.any(TowerBms485TtlHelper.hexStr("EF 01 83 04 00 02 00 3B FF 3B 16")!!,"查询阈值配置",protocolType),protocolType)
            }
            tailComdBtnContent("查询总充放容量") {
                sendAnyComd(TowerBmsBusModelItem.any(TowerBms485TtlHelper.hexStr("EF 01 CA 00 FF 35 16")!!,"查询总充放容量",protocolType),protocolType)
            }
        }
    }
    /**
     * Current threshold screen: two current fields in amps that accept decimals while typing, and
     * two delay fields in whole seconds. Each card's action row comes from a helper that is called
     * with the field state and whose result is then invoked.
     */
    @Composable
    fun ShowSubDataCorrectionCurrent(macAddress: String? = null) {
        val device = BmsInfoMainConfig.getDevice(macAddress ?: SubDataCorrection.macAddress ?: return)
        val chgOverCellCurrent = remember { mutableStateOf(device.singerThresholds.chgOverCellCurrent.toString()) }  // 充电过流阈值
        val chgOverTimeCellCurrent = remember { mutableStateOf(device.singerThresholds.chgOverTimeCellCurrent.toInt().toString()) }  // 充电过流状态上报延时阈值
        val dsgOverCellCurrent = remember { mutableStateOf(device.singerThresholds.dsgOverCellCurrent.toString()) }    // 放电过流阈值电流
        val dsgOverTimeCellCurrent = remember { mutableStateOf(device.singerThresholds.dsgOverTimeCellCurrent.toInt().toString()) }// 放电过流状态上报延时阈值
        val context = LocalContext.current
        Column(modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 10.dp, vertical = 10.dp),verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start){
            AccordionSetValueCard.show("放电超流阈值", listOf("电流超过该值时触发放电超流告警"), listOf(AccordionSetValueCardItemType("过载阈值",null, dsgOverCellCurrent,"A","默认0.5C", null){ isPassInputValueForFloat(it)} )){ DsgOverCellCurrentButton(dsgOverCellCurrent)() }
            Spacer(Modifier.height(20.dp))
            AccordionSetValueCard.show("放电超流持续时间阈值", listOf("超过此时长即触发告警"), listOf(AccordionSetValueCardItemType("过载持续",null, dsgOverTimeCellCurrent,"S","默认10S", null){ isPassInputValueForInt(it)} )){ DsgOverTimeCellCurrentButton(dsgOverTimeCellCurrent)() }

            Spacer(Modifier.height(20.dp))
            AccordionSetValueCard.show("充电超流阈值", listOf("超过此时长即触发告警"), listOf(AccordionSetValueCardItemType("充电超流",null, chgOverCellCurrent,"A","默认1.25C", null){ isPassInputValueForFloat(it)}
            )){ ChgOverCellCurrentButton(chgOverCellCurrent)() }
            Spacer(Modifier.height(20.dp))
            AccordionSetValueCard.show("充电超流持续时间阈值", listOf("超过此时长即触发告警"), listOf(AccordionSetValueCardItemType("超流持续", null, chgOverTimeCellCurrent,"S","默认5S", null){ isPassInputValueForInt(it)}
            )){ ChgOverTimeCellCurrentButton(chgOverTimeCellCurrent)() }
            Spacer(Modifier.height(20.dp))
        }
    }
    /**
     * MOS temperature screen. Both fields start empty rather than from the device; the device
     * lookup only decides whether the screen renders at all. The fields accept digits only, so a
     * negative temperature cannot be typed.
     */
    @Composable
    fun ShowSubDataCorrectionTemperature(macAddress: String? = null) {
        val device = BmsInfoMainConfig.getDevice(macAddress ?: SubDataCorrection.macAddress ?: return)
        val mosHighTemp = remember { mutableStateOf("") }        // Mos温度
        val mosRecoverTemp = remember { mutableStateOf("") }    // Mos恢复温度
        val context = LocalContext.current
        Column(modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 10.dp, vertical = 10.dp),verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start){
            AccordionSetValueCard.show("MOS恢复值", listOf("恢复正常状态"), listOf(AccordionSetValueCardItemType("温控恢复",null, mosRecoverTemp,"°C","默认75°C",null) { it.isEmpty() || Regex("^(\\d+)$").containsMatchIn(it) })){ ShowSubDataCorrectionTemperatureLambda2(mosRecoverTemp, "TB")() }
            Spacer(Modifier.height(20.dp))
            AccordionSetValueCard.show("MOS高温保护值", listOf("当Mos超过此温度打嗝输出或停止输出或降流"), listOf(AccordionSetValueCardItemType("Mos温控",null, mosHighTemp,"°C","默认95°C",null) { it.isEmpty() || Regex("^(\\d+)$").containsMatchIn(it) })){ ShowSubDataCorrectionTemperatureLambda4(mosHighTemp, "TB")() }
        }
        // This spacer is emitted after the Column, into whatever layout hosts this screen.
        Spacer(Modifier.height(20.dp))
    }
}
