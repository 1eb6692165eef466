/*
 * Renders the Compose sections of a battery detail page and gates the RS485 commands sent to the
 * connected protection board. Each section reads and writes the shared BmsInfoMainConfig and
 * bConfig singletons, so what it shows follows whichever device is current when it recomposes. The
 * RS485 command panel keeps its selection in remembered state and hands it to showSelectedBtn.
 * There, every execute, off or on button runs BmsInfoSubPageDataConfig.isNext, then a getBtn
 * lookup with a consistency check, then sendRs485Command. sendRs485Command reports each failed
 * check through its callback. Otherwise it sets the channel-locking status and launches
 * Rs485CommandAction on the main thread.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo.batInfoPage

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.mutableStateListOf
import com.cytador.kkbms.assistant.util.mTowerBmsBusModelItemList
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.R
import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.ui.Dialog.CardNFCWritesDataDialog
import com.cytador.kkbms.assistant.ui.bmsInfo.BmsInfoStrings
import com.cytador.kkbms.assistant.ui.bmsInfo.deviceInformationStrings
import com.cytador.kkbms.assistant.ui.config.element.DescriptiveSwitchItem
import com.cytador.kkbms.assistant.ui.element.TwoPointDataCard
import com.cytador.kkbms.assistant.ui.element.TwoPointDataCardCircle
import com.cytador.kkbms.assistant.ui.element.TwoPointDataCardItem
import com.cytador.kkbms.assistant.ui.theme.ColorConfigPage
import com.cytador.kkbms.assistant.ui.theme.colorGradient1
import com.cytador.kkbms.assistant.ui.updateIfChanged
import com.cytador.kkbms.assistant.ipcChannel.STATE_CODE_BMS_DEVICE
import com.cytador.kkbms.assistant.util.TowerBmsBusModelItem
import com.cytador.kkbms.assistant.util.isKktNameValid
import com.cytador.kkbms.assistant.util.launchInMainThread
import android.annotation.SuppressLint
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextStyle
import com.hjq.toast.Toaster
import com.cytador.kkbms.assistant.ui.config.element.SingleTitle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.ui.platform.LocalContext
import com.cytador.kkbms.assistant.Config
import com.cytador.kkbms.assistant.ipcChannel.IpcMain
import com.cytador.kkbms.assistant.ui.config.element.DescriptiveBtnItem
import android.util.Log
import android.widget.Toast
import com.cytador.kkbms.assistant.bPowerDbHelper
import com.cytador.kkbms.assistant.mContextFilesDir
import com.cytador.kkbms.assistant.ui.AppPageRoute
import com.cytador.kkbms.assistant.ui.Dialog.ShowBtnListDialog
import com.cytador.kkbms.assistant.ui.bmsInfo.positioning.ShowPositioningSubPageElement
import com.cytador.kkbms.assistant.util.FsUtil
import com.cytador.kkbms.assistant.util.KKServerUtil
import com.cytador.kkbms.assistant.util.Shake
import com.cytador.kkbms.assistant.util.isValidMacAddress
import com.cytador.kkbms.assistant.util.launchInIOThread
import java.io.File

/**
 * Holder of composable sections plus the command gate, with no fields of its own. All state lives
 * either in values remembered inside each composable or in the shared config objects. The lint
 * suppression applies to every function in the object.
 */
@SuppressLint("UnrememberedMutableState")
object ShowBatInfoPageElement {

    /**
     * Device summary card. It shows the SN and BLE name, capacity cards, a capacity hint,
     * charge/discharge request flags and an auto-connect switch. The RS485 flag on
     * BmsInfoMainConfig.device picks which card items are shown. ds defaults to
     * strings.deviceInformation, and the auto-connect callback reads strings.deviceInformation
     * directly, not ds.
     */
    @Composable
    fun deviceInformationColumn(strings: BmsInfoStrings, ds: deviceInformationStrings = strings.deviceInformation) {

        // Runs on every recomposition of this column. The block handed to ready calls release on
        // the same dialog object.
        CardNFCWritesDataDialog.ready {
            CardNFCWritesDataDialog.release()
        }


        Column(
            modifier = Modifier
                .fillMaxWidth(0.85f)
                .padding(15.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {

            // Shared start padding for the labels so they line up with the cards below.
            val itemPadding = Modifier.padding(start = 10.dp)
            Spacer(Modifier.height(10.dp))


            Text(
                text = "设备SN号",
                modifier = itemPadding,
                color = ColorConfigPage.textTitleSecondly,
                style = MaterialTheme.typography.labelMedium.copy(
                    fontSize = 10.sp,
                ),
            )



            // SN text as returned by devicePrivacySN. Its length, with the BLE name length,
            // decides between the stacked and the row layout.
            val sn = BmsInfoMainConfig.devicePrivacySN(ds.deviceSN.value)
            val bleName = BmsInfoMainConfig.device.bleName

            // A user-given device name is shown above the SN only when it is non-empty. When it is
            // shown, the SN font drops from 16sp to 12sp.
            if (BmsInfoMainConfig.userDeviceName.isNotEmpty()) {
                Text(
                    text = BmsInfoMainConfig.userDeviceName,
                    modifier = itemPadding,
                    color = colorGradient1,
                    style = MaterialTheme.typography.titleMedium.copy(
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    ),
                )
            }

            // Long SN or BLE name: show them one below the other instead of in a row
            if ((sn.length > 35) || (bleName.length > 15) || !BmsInfoMainConfig.device.isDeviceBasedRS485) {


                // Every non-RS485 device lands in this stacked branch, whatever the lengths.
                // Example: an RS485 device with a 20-character SN and a 10-character BLE name uses
                // the row. A 36-character SN, or a 16-character BLE name, moves it here.
                Text(
                    text = BmsInfoMainConfig.devicePrivacySN(ds.deviceSN.value),
                    modifier = itemPadding,
                    color = ColorConfigPage.textTitle,
                    style = MaterialTheme.typography.titleMedium.copy(
                        fontSize = if (BmsInfoMainConfig.userDeviceName.isNotEmpty()) 12.sp else 16.sp,
                        fontWeight = FontWeight.Bold,
                    ),
                )

                // Inside the stacked branch the BLE name line appears only for RS485 devices.
                // Non-RS485 devices show the SN alone.
                if (BmsInfoMainConfig.device.isDeviceBasedRS485) {


                    Text(
                        text = BmsInfoMainConfig.device.bleName,
                        modifier = itemPadding,
                        color = ColorConfigPage.textTitle.copy(0.39f),
                        style = MaterialTheme.typography.titleMedium.copy(
                            fontSize = 11.sp,
                        ),
                    )
                }
            } else {
                // Row layout, used only for RS485 devices whose SN is at most 35 characters and
                // whose BLE name is at most 15 characters.
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {

                    Text(
                        text = BmsInfoMainConfig.devicePrivacySN(ds.deviceSN.value),
                        modifier = itemPadding,
                        color = ColorConfigPage.textTitle,
                        style = MaterialTheme.typography.titleMedium.copy(
                            fontSize = if (BmsInfoMainConfig.userDeviceName.isNotEmpty()) 12.sp else 16.sp,
                            fontWeight = FontWeight.Bold,
                        ),
                    )


                    Spacer(Modifier.width(5.dp))

                    // BLE name in parentheses at 39% opacity, so it reads as secondary to the SN.
                    Text(
                        text = "(${BmsInfoMainConfig.device.bleName})",
                        modifier = itemPadding,
                        color = ColorConfigPage.textTitle.copy(0.39f),
                        style = MaterialTheme.typography.titleMedium.copy(
                            fontSize = 11.sp,
                        ),
                    )
                }
            }




            // RS485 devices get actual, total charged and total discharged capacity. Other devices
            // get manufacturer, actual capacity and GPS speed. Each card item holds its state
            // objects through remember, so titles and colours survive recomposition. dataText is
            // the live state from ds, so the card follows data updates.
            if (BmsInfoMainConfig.device.isDeviceBasedRS485) {
                TwoPointDataCard(
                    mutableListOf(
                        TwoPointDataCardItem(
                            title = remember { mutableStateOf("真实容量") },
                            dataText = ds.UI.actualCapacity,
                            iconId = remember { mutableStateOf(R.drawable.ic_ix_power_supply) },
                            iconColor = remember { mutableStateOf(Color(0xFFB3BBEA)) },
                            bgColor = remember { mutableStateOf(Color(0xFF071D1B)) },
                        ),

                        TwoPointDataCardItem(
                            title = remember { mutableStateOf("总充容量") },
                            dataText = ds.UI.cellChargeCapacity,
                            iconId = remember { mutableStateOf(R.drawable.ri_supabase_line_fill) },
                            iconColor = remember { mutableStateOf(Color(0xFFB3BBEA)) },
                            bgColor = remember { mutableStateOf(Color(0xFF071D1B)) },
                        ),

                        TwoPointDataCardItem(
                            title = remember { mutableStateOf("总放容量") },
                            dataText = ds.UI.cellDischargeCapacity,
                            iconId = remember { mutableStateOf(R.drawable.ri_supabase_line_fill) },
                            iconColor = remember { mutableStateOf(Color(0xFFC98DC9)) },
                            bgColor = remember { mutableStateOf(Color(0xFF071D1B)) },
                        ),
                    )
                )

            } else {
                // Non-RS485 card set. The remember calls here are separate call sites from the
                // RS485 branch, so switching device type does not mix their remembered states.
                TwoPointDataCard(
                    mutableListOf(
                        TwoPointDataCardItem(
                            title = remember { mutableStateOf("电池制造商") },
                            dataText = ds.manufacturer,
                            iconId = remember { mutableStateOf(R.drawable.ri_supabase_line_fill) },
                            iconColor = remember { mutableStateOf(Color(0xFFB3BBEA)) },
                            bgColor = remember { mutableStateOf(Color(0xFF071D1B)) },
                        ),

                        TwoPointDataCardItem(
                            title = remember { mutableStateOf("真实容量") },
                            dataText = ds.UI.actualCapacity,
                            iconId = remember { mutableStateOf(R.drawable.ic_ix_power_supply) },
                            iconColor = remember { mutableStateOf(Color(0xFFB3BBEA)) },
                            bgColor = remember { mutableStateOf(Color(0xFF071D1B)) },
                        ),

                        TwoPointDataCardItem(
                            title = remember { mutableStateOf("GPS速度") },
                            dataText = ds.UI.GPSSpeed,
                            iconId = remember { mutableStateOf(R.drawable.ic_material_symbols_speed_outline_rounded) },
                            iconColor = remember { mutableStateOf(Color(0xFFC98DC9)) },
                            bgColor = remember { mutableStateOf(Color(0xFF071D1B)) },
                        ),
                    )
                )
            }

            // Hint on how the actual capacity value was obtained
            run {
                // Reads the current actual-capacity text. Reading it here subscribes this column
                // to its changes, so the hint appears or disappears as the text changes.
                val data = ds.UI.actualCapacity.value
                // The first test wins: a text containing both the monitoring marker and "≈" shows
                // only the monitoring hint.
                if (data.contains("监测中")) {
                    Text(
                        "🏷️ 真实容量会在数据量充足时 自动使用算法和实验评估",
                        color = ColorConfigPage.textTitleSecondly,
                        style = MaterialTheme.typography.labelMedium.copy(
                            fontSize = 10.sp,
                        ),
                    )
                    Spacer(Modifier.height(5.dp))
                } else if (data.contains("≈")) {
                    Text(
                        "🏷️ 真实容量带有≈的是模拟评估值，可能会有偏差",
                        color = ColorConfigPage.textTitleSecondly,
                        style = MaterialTheme.typography.labelMedium.copy(
                            fontSize = 10.sp,
                        ),
                    )
                    Spacer(Modifier.height(5.dp))
                }
            }

            // Divider between the capacity block and the request-flag block.
            HorizontalDivider(thickness = 1.dp, color = Color(0xBEC4C4C4))

            // The y offset pushes the label down by 15dp without changing the space it takes in
            // the Column.
            Text(
                text = " 充放电请求标志位信息",
                modifier = itemPadding.offset(y = 15.dp),
                color = ColorConfigPage.textTitleSecondly,
                style = MaterialTheme.typography.labelMedium.copy(
                    fontSize = 10.sp,
                ),
            )

            // RS485 devices show over-current flags, output activation and the full/protection
            // voltages. Other devices show charge, fast-charge and output request values. Both
            // branches pass five items to the circular card.
            if (BmsInfoMainConfig.device.isDeviceBasedRS485) {
                TwoPointDataCardCircle(
                    mutableListOf(
                        TwoPointDataCardItem(
                            title = remember { mutableStateOf("放电过流") },
                            dataText = ds.UI.dsgOverCellCurrent,
                            iconId = remember { mutableStateOf(R.drawable.ri_supabase_line_fill) },
                            iconColor = remember { mutableStateOf(Color(0xFFB3BBEA)) },
                            bgColor = remember { mutableStateOf(Color(0xFF669BDF)) },
                        ),

                        TwoPointDataCardItem(
                            title = remember { mutableStateOf("充电过流") },
                            dataText = ds.UI.chgOverCellCurrent,
                            iconId = remember { mutableStateOf(R.drawable.ri_supabase_line_fill) },
                            iconColor = remember { mutableStateOf(Color(0xFFB3BBEA)) },
                            bgColor = remember { mutableStateOf(Color(0xFF669BDF)) },
                        ),

                        TwoPointDataCardItem(
                            title = remember { mutableStateOf("输出激活") },
                            dataText = ds.UI.dischargeCurrentRequestValue,
                            iconId = remember { mutableStateOf(R.drawable.ic_ix_power_supply) },
                            iconColor = remember { mutableStateOf(Color(0xFFC98DC9)) },
                            bgColor = remember { mutableStateOf(Color(0xFF669BDF)) },
                        ),

                        TwoPointDataCardItem(
                            title = remember { mutableStateOf("满电电压") },
                            dataText = ds.UI.overCellVol,
                            iconId = remember { mutableIntStateOf(R.drawable.ic_ri_wireless_charging_fill) },
                            iconColor = remember { mutableStateOf(Color(0xFFA9D239)) },
                            bgColor = remember { mutableStateOf(Color(0xFF669BDF)) },
                        ),

                        TwoPointDataCardItem(
                            title = remember { mutableStateOf("保护电压") },
                            dataText = ds.UI.underCellVol,
                            iconId = remember { mutableStateOf(R.drawable.ic_ri_wireless_charging_fill) },
                            iconColor = remember { mutableStateOf(Color(0xFFA9D239)) },
                            bgColor = remember { mutableStateOf(Color(0xFF669BDF)) },
                        ),
                    )
                )

            } else {
                // Non-RS485 request flags. Only the output-activation entry is bound to the same
                // state as in the RS485 branch.
                TwoPointDataCardCircle(
                    mutableListOf(
                        TwoPointDataCardItem(
                            title = remember { mutableStateOf("充电电流") },
                            dataText = ds.UI.chargingCurrentRequestValue,
                            iconId = remember { mutableStateOf(R.drawable.ri_supabase_line_fill) },
                            iconColor = remember { mutableStateOf(Color(0xFFB3BBEA)) },
                            bgColor = remember { mutableStateOf(Color(0xFF669BDF)) },
                        ),

                        TwoPointDataCardItem(
                            title = remember { mutableStateOf("充电电压") },
                            dataText = ds.UI.chargingVoltageRequestValue,
                            iconId = remember { mutableStateOf(R.drawable.ri_supabase_line_fill) },
                            iconColor = remember { mutableStateOf(Color(0xFFB3BBEA)) },
                            bgColor = remember { mutableStateOf(Color(0xFF669BDF)) },
                        ),

                        TwoPointDataCardItem(
                            title = remember { mutableStateOf("输出激活") },
                            dataText = ds.UI.dischargeCurrentRequestValue,
                            iconId = remember { mutableStateOf(R.drawable.ic_ix_power_supply) },
                            iconColor = remember { mutableStateOf(Color(0xFFC98DC9)) },
                            bgColor = remember { mutableStateOf(Color(0xFF669BDF)) },
                        ),

                        TwoPointDataCardItem(
                            title = remember { mutableStateOf("快充电流") },
                            dataText = ds.UI.fastChargeCurrentRequestValue,
                            iconId = remember { mutableIntStateOf(R.drawable.ic_ri_wireless_charging_fill) },
                            iconColor = remember { mutableStateOf(Color(0xFFA9D239)) },
                            bgColor = remember { mutableStateOf(Color(0xFF669BDF)) },
                        ),

                        TwoPointDataCardItem(
                            title = remember { mutableStateOf("快充电压") },
                            dataText = ds.UI.fastChargingVoltageRequestValue,
                            iconId = remember { mutableStateOf(R.drawable.ic_ri_wireless_charging_fill) },
                            iconColor = remember { mutableStateOf(Color(0xFFA9D239)) },
                            bgColor = remember { mutableStateOf(Color(0xFF669BDF)) },
                        ),
                    )
                )
            }

            Spacer(Modifier.height(10.dp))
            HorizontalDivider(thickness = 1.dp, color = Color(0xBEC4C4C4))
            Spacer(Modifier.height(10.dp))


            // Auto-connect switch. The remembered initial value is read once from
            // autoConnectDevice. After that the switch keeps its own state and writes changes back
            // through the callback.
            DescriptiveSwitchItem(
                null,
                DescriptiveSwitchItem(
                    "",
                    "自动连接",
                    "打开助手将会自动连接此设备，而不是打开主页",
                    remember { mutableStateOf(strings.deviceInformation.UI.autoConnectDevice.value) },
                    R.drawable.ic_tabler_focus_auto,
                    null,
                    { it, i ->
                        updateIfChanged(strings.deviceInformation.UI.autoConnectDevice, it)
                        // Turning on stores the device MAC for auto-connect. Turning off stores an
                        // empty string. The elvis turns the null from the off case into "".
                        bConfig.autoConnectDeviceMacAddress =
                            (if (it) strings.deviceInformation.macAddress.value else null) ?: ""
                        // The SN is written on both on and off, so bConfig always holds the SN of
                        // the device last toggled here.
                        bConfig.autoConnectDeviceSNname =
                            strings.deviceInformation.deviceSN.value
                    },
                ),
            )

            Spacer(Modifier.height(10.dp))
        }
    }


    /**
     * Gatekeeper for one RS485 command. The checks run in order: RS485 support, then a score and
     * user authorization for level 3 and above, then recorded charging history for commands with
     * rechargeableAuth. The first failing check calls onCallBack with an Error and returns. When
     * every check passes, the command is handed to Rs485CommandAction, which receives the same
     * callback, and this function calls nothing itself. With a null callback, rejections are
     * silent.
     */
    fun sendRs485Command(busModelCommand: TowerBmsBusModelItem, onCallBack: ((err: Error?) -> Unit)? = null) {
        // The device is captured once for reading. The debug and reset branches below write
        // through BmsInfoMainConfig.device again, not through this local.
        val device = BmsInfoMainConfig.device
        if (!device.isDeviceBasedRS485) {
            onCallBack?.invoke(Error("此设备不支持此功能"))
            return
        }
        // Levels 0 to 2 skip both the score check and the authorization check.
        if (busModelCommand.level >= 3) {
            // A score of exactly 85 passes. 84 is rejected, even when the user has ticked the risk
            // checkbox.
            if (bConfig.hazardAuthorizationScore < 85) {
                onCallBack?.invoke(Error("您的风险能力验证分数低于85分无法执行危险操作"))
                return
            }
            // isUserSubmissionAuth is set by the risk checkbox in showSelectedBtn. The debug flag
            // lets an unticked box through. The score check above still applies.
            if (!device.basedRs485.isUserSubmissionAuth) {
                if (!bConfig._debug._DEBUG_IGNORE_RISK_AUTHORIZATION) {
                    onCallBack?.invoke(Error("此命令需要权限风险指令执行授权"))
                    return
                }
            }
        }
        // Sensitive commands need enough charging history recorded for this device
        val isKktNameMac = isKktNameValid(BmsInfoMainConfig.device.bleName, BmsInfoMainConfig.macAddress)
        // Charging-history checks apply only to commands flagged rechargeableAuth on devices whose
        // BLE name and MAC do not pass isKktNameValid.
        if (!isKktNameMac && busModelCommand.rechargeableAuth) {
            // Once lastSocTrackerEventGenId reaches 160, all three charging checks are skipped.
            if (device.store.lastSocTrackerEventGenId < 160L) {
                // Four or fewer recorded charging sessions reject the command. Five passes.
                if (device.store.realChargingQuantity < 5L) {
                    onCallBack?.invoke(Error("此设备充电次数低于5次 拒绝提供敏感修改"))
                    // Debug aid that raises the stored count to 5 after rejecting. The current
                    // call still fails, and only a later call can pass this check.
                    if (bConfig._debug.isRs485NextChargeTag) {
                        BmsInfoMainConfig.device.store.realChargingQuantity = 5L
                    }
                    return
                }
                // For example, 660000 gives 660 / 60 = 11 minutes, inside the range; 0 fails it.
                val maxDirtyDriveTime = (device.store.maximumRealChargingTime / 1000) / 60
                // until makes the upper bound exclusive, so 10000000 minutes and anything above
                // are rejected, along with anything under 10.
                if (maxDirtyDriveTime !in 10L until 10000000L) {
                    onCallBack?.invoke(Error("此设备未发现10分钟以上的充电记录 拒绝提供敏感修改"))
                    if (bConfig._debug.isRs485NextChargeTag) {
                        // Debug aid: 660000 ms is 11 minutes, inside the range. It also records
                        // the current SN, so a later call gets past both this check and the SN
                        // check below.
                        BmsInfoMainConfig.device.store.maximumRealChargingTime = 660000L
                        BmsInfoMainConfig.device.store.chargingCertificationtDeviceSN = device.deviceSN
                    }
                    return
                }
                // The SN stored when charging was certified must match the current device SN. A
                // mismatch rejects the command and restarts certification.
                if (device.store.chargingCertificationtDeviceSN != device.deviceSN) {
                    onCallBack?.invoke(Error("此设备名称已被变更 需要重新完成充电鉴权"))
                    // Storing the new SN and zeroing both counters means the next call fails at
                    // the charging-count check. The exception is a device whose event id has since
                    // reached 160.
                    BmsInfoMainConfig.device.store.chargingCertificationtDeviceSN = device.deviceSN
                    BmsInfoMainConfig.device.store.realChargingQuantity = 0
                    BmsInfoMainConfig.device.store.maximumRealChargingTime = 0
                    return
                }
            }
        }
        // The status code and the flag are set before the launch, so they are already in place
        // when Rs485CommandAction runs on the main thread.
        BmsInfoMainConfig.deviceStatusCode = STATE_CODE_BMS_DEVICE.BMS_DEVICE_COMMAND_CHANNEL_LOCKING
        BmsInfoMainConfig.isSendCommandMutual.set(true)
        // Runs asynchronously. sendRs485Command returns before the command action executes, and
        // the outcome reaches onCallBack from Rs485CommandAction.
        launchInMainThread { Rs485CommandAction(busModelCommand, onCallBack) }
    }


    /**
     * 选中条目
     */
    @Composable
    fun showSelectedBtn(
        selectedBtn: TowerBmsBusModelItem,
        showSubPage: Boolean,
        selectedBtnType: String,
        isClickDanger:MutableState<Boolean>,
    ){
        // Detail panel for the chosen command, showing its name, type, description and risk line.
        // Level 3 and above adds a consent checkbox, then come the execute or off/on buttons. When
        // showSubPage is set, a parameter page chosen by the item id follows. Every button
        // resolves the real command through TowerBmsBusModelItem.getBtn and never sends
        // selectedBtn itself.
        Column(
            modifier = Modifier.fillMaxWidth(fraction = 1F),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = selectedBtn.name+" (${selectedBtn.type})",
                color = ColorConfigPage.textTitle,
                style = MaterialTheme.typography.titleMedium.copy(
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
            )
            Text(
                text = selectedBtn.description,
                color = ColorConfigPage.textTitleSecondly,
                style = MaterialTheme.typography.labelMedium.copy(
                    fontSize = 10.sp
                )
            )

            // A stagnantTime above 20 replaces the level description with an offline notice in
            // red. At 20 or below, levels 0 to 3 each get their own colour, and any higher level
            // reuses the level-3 red.
            Text(
                text = if(BmsInfoMainConfig.stagnantTime > 20) "🚫当前设备已离线，拒绝执行指令" else selectedBtn.levelDescription,
                color = if(BmsInfoMainConfig.stagnantTime > 20) Color(0xffca7e7e)
                else when (selectedBtn.level) {
                    0 -> Color(0xff85ca7e)
                    1 -> Color(0xff7ebad4)
                    2 -> Color(0xffcab97e)
                    3 -> Color(0xffca7e7e)
                    else -> Color(0xffca7e7e)
                },
                style = MaterialTheme.typography.labelMedium.copy(
                    fontSize = 10.sp
                )
            )
        }
        Spacer(modifier = Modifier.height(10.dp))

        // The consent row appears only for level 3 and above, the same threshold at which
        // sendRs485Command demands isUserSubmissionAuth.
        if (selectedBtn.level >= 3){
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Ticking writes both the local state and the device flag that sendRs485Command
                // reads. The consent therefore persists on the device object after this panel
                // leaves the screen.
                Checkbox(
                    checked = isClickDanger.value,
                    onCheckedChange = { tmp ->
                        isClickDanger.value = tmp
                        BmsInfoMainConfig.device.basedRs485.isUserSubmissionAuth = tmp
                    },
                    colors = CheckboxDefaults.colors(
                        checkedColor = ColorConfigPage.textFocus,      // 选择状态的颜色
                        uncheckedColor = ColorConfigPage.textTitleSecondly,   // 未选择状态的颜色
                        checkmarkColor = Color.White      // 勾选标记的颜色
                    )
                )
                Text(
                    text = "我有处理此风险的能力,同意执行，修改参数照成的一切后果由修改方承担",
                    style = TextStyle(
                        color = Color(0xff666666),
                        fontSize = 11.sp
                    )
                )
            }
        }


        // A parameter sub-page item without data gets no buttons, only the sub-page rendered
        // further down.
        if (showSubPage && selectedBtn.data == null) {

        } else {
            // Buttons share the row width through weight(1F). The execute button takes the full
            // row, while the off/on pair splits it around a 12dp spacer.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A switch item gets off/on buttons only when the command for the opposite state exists
                val hasSwitchBtn = selectedBtn.switch != null &&
                    TowerBmsBusModelItem.getBtn(
                        selectedBtnType,
                        selectedBtn.className,
                        !(selectedBtn.switch ?: false)
                    ) != null
                // Single execute button. It asks getBtn with a null switch and sends only an entry
                // that matches the selected type and class and has no switch value.
                if (!hasSwitchBtn) {
                    Button(
                        onClick = {
                            // 允许发送指令
                            if (!BmsInfoSubPageDataConfig.isNext(selectedBtn, selectedBtnType)) {
                                return@Button
                            }
                            TowerBmsBusModelItem.getBtn(
                                selectedBtnType,
                                selectedBtn.className,
                                null
                            )?.let {
                                // Consistency guard on the looked-up entry. A mismatched type,
                                // class or switch value shows an error toast and sends nothing. A
                                // null from getBtn skips the whole let block without any toast.
                                if (it.type != selectedBtnType ||
                                    it.className != selectedBtn.className ||
                                    it.switch != null
                                )
                                {
                                    Toaster.show("程序内部出错，执行请求被拒绝")
                                    return@let
                                }
                                // Success and failure both surface as toasts. The message is
                                // whatever Error the gate or Rs485CommandAction passes back.
                                sendRs485Command(it) { error ->
                                    if (error != null) {
                                        Toaster.show("执行失败：${error.message}")
                                    } else {
                                        Toaster.show("执行成功")
                                    }
                                }
                            }
                        },
                        modifier = Modifier
                            .height(45.dp)
                            .weight(1F)
                            .padding(top = 5.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors()
                            .copy(
                                // 背景颜色
                                containerColor = ColorConfigPage.textFocus,
                                // 前景色（文字）颜色
                                contentColor = ColorConfigPage.blank,
                                // 禁用时的背景色
                                disabledContainerColor = ColorConfigPage.textTitleSecondly,
                                // 禁用时的文字色
                                disabledContentColor = Color.White,
                            )
                    ) {
                        Text(
                            text = "执行",
                            color = Color.White,
                            style = MaterialTheme.typography.labelMedium.copy(
                                fontSize = 12.sp
                            )
                        )
                    }
                }

                // Switch items whose counterpart exists. Example: the selected item has switch
                // true, and getBtn(type, className, false) is non-null, so both the off and the on
                // button are drawn.
                if (hasSwitchBtn) {
                    Button(
                        onClick = {
                            // 允许发送指令
                            if (!BmsInfoSubPageDataConfig.isNext(selectedBtn, selectedBtnType)) {
                                return@Button
                            }
                            TowerBmsBusModelItem.getBtn(
                                selectedBtnType,
                                selectedBtn.className,
                                false
                            )?.let {
                                // The off button sends only an entry whose switch is exactly
                                // false, with matching type and class.
                                if (it.type != selectedBtnType ||
                                    it.className != selectedBtn.className ||
                                    it.switch != false
                                )
                                {
                                    Toaster.show("程序内部出错，执行请求被拒绝")
                                    return@let
                                }
                                sendRs485Command(it) { error ->
                                    if (error != null) {
                                        Toaster.show("执行失败：${error.message}")
                                    } else {
                                        Toaster.show("执行成功")
                                    }
                                }
                            }
                        },
                        modifier = Modifier
                            .height(45.dp)
                            .weight(1F)
                            .padding(top = 5.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors()
                            .copy(
                                // 背景颜色
                                containerColor = ColorConfigPage.textFocus,
                                // 前景色（文字）颜色
                                contentColor = ColorConfigPage.blank,
                                // 禁用时的背景色
                                disabledContainerColor = ColorConfigPage.textTitleSecondly,
                                // 禁用时的文字色
                                disabledContentColor = Color.White,
                            )
                    ) {
                        Text(
                            text = "关闭",
                            color = Color.White,
                            style = MaterialTheme.typography.labelMedium.copy(
                                fontSize = 12.sp
                            )
                        )
                    }
                    Spacer(modifier = Modifier.width(12.dp))
                    // The on button mirrors the off button. It asks getBtn for true and sends only
                    // an entry with switch exactly true.
                    Button(
                        onClick = {
                            // 允许发送指令
                            if (!BmsInfoSubPageDataConfig.isNext(selectedBtn, selectedBtnType)) {
                                return@Button
                            }
                            TowerBmsBusModelItem.getBtn(
                                selectedBtnType,
                                selectedBtn.className,
                                true
                            )?.let {
                                if (it.type != selectedBtnType ||
                                    it.className != selectedBtn.className ||
                                    it.switch != true
                                )
                                {
                                    Toaster.show("程序内部出错，执行请求被拒绝")
                                    return@let
                                }

                                sendRs485Command(it) { error ->
                                    if (error != null) {
                                        Toaster.show("执行失败：${error.message}")
                                    } else {
                                        Toaster.show("执行成功")
                                    }
                                }
                            }
                        },
                        modifier = Modifier
                            .height(45.dp)
                            .weight(1F)
                            .padding(top = 5.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors()
                            .copy(
                                // 背景颜色
                                containerColor = ColorConfigPage.textFocus,
                                // 前景色（文字）颜色
                                contentColor = ColorConfigPage.blank,
                                // 禁用时的背景色
                                disabledContainerColor = ColorConfigPage.textTitleSecondly,
                                // 禁用时的文字色
                                disabledContentColor = Color.White,
                            )
                    ) {
                        Text(
                            text = "开启",
                            color = Color.White,
                            style = MaterialTheme.typography.labelMedium.copy(
                                fontSize = 12.sp
                            )
                        )
                    }
                }
            }
        }

        // Without the sub-page flag the panel ends after the buttons.
        if (!showSubPage) {
            return
        }

        // Sub-page ids are matched as exact strings. Any other id shows no parameter page even
        // with showSubPage set. Each page receives the current MAC, and the dev-send page also
        // gets the item type.
        when (selectedBtn.id) {
            "parameter-dev-send" -> {
                BmsInfoSubPageDataConfig.ShowSubDataCorrectionDevSend(
                    BmsInfoMainConfig.macAddress,
                    selectedBtn.type
                )
            }

            "parameter-settings-sub@voltage" -> {
                BmsInfoSubPageDataConfig.ShowSubDataCorrectionVoltage(
                    BmsInfoMainConfig.macAddress
                )
            }

            "parameter-settings-sub@Temperature" -> {
                BmsInfoSubPageDataConfig.ShowSubDataCorrectionTemperature(
                    BmsInfoMainConfig.macAddress
                )
            }

            "parameter-settings-sub@current" -> {
                BmsInfoSubPageDataConfig.ShowSubDataCorrectionCurrent(
                    BmsInfoMainConfig.macAddress
                )
            }

            "parameter-settings-sub@routine" -> {
                BmsInfoSubPageDataConfig.ShowSubDataCorrectionRoutine(
                    BmsInfoMainConfig.macAddress
                )
            }
        }
    }

    /**
     * The RS485 command panel: the command buttons of the selected type (ChargeDischargeControlFromRs485Items),
     * and below them the selected command with its execute buttons and parameter pages (showSelectedBtn).
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    fun chargeDischargeControlFromRs485(strings: BmsInfoStrings) {
        // Every piece of panel state is created once per composition and shared by reference with
        // the items builder and with showSelectedBtn. Changing an item's selection there updates
        // the detail panel here.
        val selectedBtnItemNameList = remember { mutableSetOf<String>() }
        val btnFlagAll = remember { TowerBmsBusModelItem.flagALLBtn }
        // Copies the model list once at first composition and appends the flagALLBtn entry last.
        // Later changes to mTowerBmsBusModelItemList are not reflected until this composable
        // leaves and re-enters composition.
        val btnList = remember { mutableStateListOf<TowerBmsBusModelItem>().apply { addAll(mTowerBmsBusModelItemList.value); add(btnFlagAll) } }
        val selectedBtnId = remember { mutableStateOf(-1) }
        val isShowSetParameter = remember { mutableStateOf(false) }
        // Starts on the first known type, or on an empty string when allTypeList is empty.
        val selectedBtnType = remember { mutableStateOf(TowerBmsBusModelItem.allTypeList.firstOrNull() ?: "") }
        val showAllBtnItem = remember { mutableStateOf(false) }
        val theSelectedBtnItem = remember { mutableStateOf<TowerBmsBusModelItem?>(null) }
        // The checkbox starts from the device's stored consent, so an earlier tick stays visible
        // when the panel is rebuilt.
        val isClickDanger = remember { mutableStateOf(BmsInfoMainConfig.device.basedRs485.isUserSubmissionAuth) }
        Column(
            modifier = Modifier
                .fillMaxWidth(0.85f)
                .padding(15.0.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            SingleTitle(
                "保护板指令集",
                "当前设备为RS485协议 可执行指令"
            )
            Spacer(modifier = Modifier.height(10.0.dp))
            // At most three buttons per row with 8dp gaps. The content lambda comes from
            // ChargeDischargeControlFromRs485Items, built from the shared states above.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                maxItemsInEachRow = 3,
                content = ChargeDischargeControlFromRs485Items(
                    selectedBtnItemNameList, btnList, selectedBtnId, isShowSetParameter,
                    selectedBtnType, showAllBtnItem, theSelectedBtnItem, btnFlagAll
                )
            )
            Spacer(modifier = Modifier.height(15.0.dp))
            // The detail panel appears only after an item has been chosen. Until then only the
            // button grid shows.
            theSelectedBtnItem.value?.let {
                showSelectedBtn(it, isShowSetParameter.value, selectedBtnType.value, isClickDanger)
            }
        }
    }

    @Composable
    fun chargeDischargeControl(strings: BmsInfoStrings) {
        // Read-only control panel for standard-protocol devices. Three switches are bound to the
        // discharge, charge and equalization states, and kkMatchDisable is passed to each as its
        // sixth argument. The change callbacks are empty, so toggling sends nothing to the device.
        Column(
            modifier = Modifier
                .fillMaxWidth(0.85f)
                .padding(15.0.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth(1.0f), // 充满宽度
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                SingleTitle(
                    "保护板指令集",
                    "当前设备蓝牙是（标准协议）数据只读"
                )
                Spacer(modifier = Modifier.height(5.0.dp))
            }
            Spacer(modifier = Modifier.height(15.0.dp))

            // Switches are read-only here: the change callbacks do nothing
            DescriptiveSwitchItem(
                null,
                DescriptiveSwitchItem(
                    "",
                    "放电开关",
                    "放电开关使能 MOS闭合 (放电时只读)",
                    strings.deviceInformation.dischargeSwitch,
                    R.drawable.ri_supabase_line_fill,
                    strings.deviceInformation.kkMatchDisable
                ) { _, _ ->
                }
            )
            Spacer(modifier = Modifier.height(10.0.dp))

            // Charge switch, built the same way as the discharge switch above, with a no-op
            // callback.
            DescriptiveSwitchItem(
                null,
                DescriptiveSwitchItem(
                    "",
                    "充电开关",
                    "打开电池充电开关",
                    strings.deviceInformation.chargingSwitch,
                    R.drawable.ri_supabase_line_fill,
                    strings.deviceInformation.kkMatchDisable
                ) { _, _ ->
                }
            )
            Spacer(modifier = Modifier.height(10.0.dp))

            // Equalization switch, also read-only through an empty callback.
            DescriptiveSwitchItem(
                null,
                DescriptiveSwitchItem(
                    "",
                    "均衡开关",
                    "配置自动均衡(静态)",
                    strings.deviceInformation.equalizationSwitch,
                    R.drawable.ri_supabase_line_fill,
                    strings.deviceInformation.kkMatchDisable
                ) { _, _ ->
                }
            )
            Spacer(modifier = Modifier.height(10.0.dp))
        }
    }


    /**
     * 警告弹窗
     * */
    @Composable
    fun AlertDialogExample(
        dialogTitle: String,
        dialogText: String,
        callBack: (Boolean) -> Unit
    ) {

        // The dialog keeps no visibility state. The caller must hide it inside callBack. A tap
        // outside or the back action reports false, exactly like the cancel button, and confirm
        // reports true.
        AlertDialog(
            onDismissRequest = {
                callBack(false)
            },
            confirmButton = {
                TextButton(onClick = { callBack(true) }) {
                    Text("确认")
                }
            },
            dismissButton = {
                TextButton(onClick = { callBack(false) }) {
                    Text("取消")
                }
            },
            title = {
                Text(text = dialogTitle)
            },
            text = {
                Text(text = dialogText)
            },
        )
    }

    @Composable
    fun ShortcutsFunList(strings: BmsInfoStrings) {
        val context = LocalContext.current
        // Shortcut list with two buttons: one writes this battery to an NFC tag, the other
        // restarts the assistant.
        Column(
            modifier = Modifier
                .fillMaxWidth(0.85f)
                .padding(15.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                SingleTitle("快捷功能", "包含了一些 电池/KK 功能操作")
            }
            Spacer(modifier = Modifier.height(20.dp))
            HorizontalDivider(
                thickness = 1.dp,
                color = Color(0xBEC4C4C4)
            )
            Spacer(modifier = Modifier.height(20.dp))

            DescriptiveSwitchItem(
                DescriptiveBtnItem(
                    "--",
                    "写入到NFC标签", "将此电池信息写入到NFC，手机靠近标签立刻连接", R.drawable.ic_mingcute_nfc_line
                ),
                {
                    // The flag is raised before the dialog opens, so it is already set when the
                    // dialog appears.
                    Config.writeToNfcNow.set(true)
                    CardNFCWritesDataDialog.show()
                }
            )
            Spacer(modifier = Modifier.height(10.dp))
            DescriptiveSwitchItem(
                DescriptiveBtnItem(
                    "--",
                    "重启助手", "快捷重启助手", R.drawable.ic_comd_shutdown
                ),
                {
                    IpcMain.appCommand.restartApp(1500)
                }
            )
        }
    }


    @Composable
    fun informationList(strings: BmsInfoStrings){
        val context = LocalContext.current
        // Column of less common actions. It opens the data display config for valid MACs and, in
        // debug builds, offers positioning and server tools. RS485 devices get read/write
        // redirection, and every device gets two confirm-guarded destructive actions. Each
        // destructive action owns a remembered dialog flag that the confirm callback clears.
        Column(
            modifier = Modifier.fillMaxWidth(0.85f).padding(15.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally) {
            Column(
                modifier = Modifier.fillMaxWidth(1.0f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start) {
                SingleTitle("更多信息", "一些不常用的数据和功能的分组")
            }
            Spacer(Modifier.height(20.dp))
            HorizontalDivider(
                thickness = 1.dp,
                color = Color(0xBEC4C4C4)
            )
            Spacer(Modifier.height(20.dp))
            DescriptiveSwitchItem(DescriptiveBtnItem("--", "数据显示配置","电池容量/额定电压等数据识别错误纠正", R.drawable.ic_solar_file_smile_linear)
            ) {
                // The config page is opened only for a MAC that passes isValidMacAddress.
                // Otherwise a short toast appears and showDataConfigPage stays unchanged.
                if (!BmsInfoMainConfig.macAddress.isValidMacAddress()){
                    Toast.makeText(context, "设备MAC地址无效...", Toast.LENGTH_SHORT).show()
                } else {
                    strings.showDataConfigPage.value = true
                }
            }
            Spacer(Modifier.height(10.dp))
            // Every item in this block is shown only when the debug flag is on.
            if (bConfig._debug.isDebug) {
                DescriptiveSwitchItem(DescriptiveBtnItem("--", "立刻定位","立即定位并记录相关地址", R.drawable.ic_solar_file_smile_linear)
                ) {
                    IpcMain.appCommand.startPositioning(true)
                }
                Spacer(Modifier.height(10.dp))
                DescriptiveSwitchItem(DescriptiveBtnItem("--", "删除${bConfig.locateInclusionSpacing}米内的定位", "删除与上次定位产生时候直径X米范围内的定位", R.drawable.ic_solar_file_smile_linear)
                ) {
                    BmsInfoMainConfig.run{
                        val retSpacing = bConfig.locateInclusionSpacing
                        // The database is pruned first. The in-memory history is trimmed only when
                        // that removal reports success, so a failure leaves both untouched apart
                        // from the toast.
                        val retLocDb = bPowerDbHelper.locationEvent.removeDistanceScope(retSpacing)
                        if (retLocDb){
                            synchronized(lastLocationHistory) {
                                // Inclusive bound, matching the spacing passed to the database.
                                // With a spacing of 50, an entry at distance 50 is dropped and one
                                // at 51 is kept.
                                lastLocationHistory.removeAll { it.distance <= retSpacing }
                            }
                        }
                        Toaster.show(if (retLocDb) "删除成功" else "删除失败")
                    }
                }
                Spacer(Modifier.height(10.dp))
                DescriptiveSwitchItem(
                    DescriptiveBtnItem(
                        "--",
                        "批量逆地理",
                        "批量逆地理此功能可能会导致token消耗过多",
                        R.drawable.ic_solar_file_smile_linear
                    )
                ) {
                    // Holds the history lock for the whole loop, so nothing that also locks on
                    // lastLocationHistory can change the list during the iteration.
                    BmsInfoMainConfig.run {
                        synchronized(lastLocationHistory) {
                            for (loc in lastLocationHistory) {
                                // Only entries with an empty name are sent for reverse geocoding.
                                // Named entries are skipped, so running this twice does not repeat
                                // finished lookups.
                                if (loc.name.isEmpty()) {
                                    ShowPositioningSubPageElement.coordinateReverse(strings, loc)
                                }
                            }
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))

                // Starts open when the debug thermal flag is set, and is reopened by the thermal
                // button below.
                val btnDialogShow =  remember { mutableStateOf(bConfig._debug._DEBUG_SHOW_THERMAL_FUNCTION) }
                if (btnDialogShow.value) {
                    val selectedBtn =  remember { mutableStateOf("选择您的热功能") }
                    val btnList =  remember { mutableStateOf(listOf(
                        "拉黑查询" ,
                        "token查询" ,
                        "queryMachine" ,
                        "queryUpdate" ,
                        "PING",
                        "查询最快服务器",
                    )) }
                    // The labels in btnList are matched as exact strings. Known labels start their
                    // query and leave the dialog open. Results go only to the log, except for the
                    // server speed check, which runs queryServerUrlAction on an IO thread.
                    ShowBtnListDialog(btnList = btnList, title = selectedBtn){ it, dismiss, itemCheck ->
                        var bCallOk = true
                        when (it) {
                            "拉黑查询"->{
                                KKServerUtil.queryNetBreakIdentifier { itemInfo, type ->
                                    Log.d("getNetBreakIdentifier", "informationList: ${itemInfo}, ${type}")
                                }
                            }
                            "token查询"->{
                                KKServerUtil.queryNetToken { itemInfo, type ->
                                    Log.d("getNetBreakIdentifier", "informationList: ${itemInfo}, ${type}")
                                }
                            }
                            "queryMachine"->{
                                KKServerUtil.queryMachine { itemInfo, type ->
                                    Log.d("queryMachine", "informationList: ${itemInfo}, ${type}")
                                }
                            }
                            "queryUpdate"->{
                                KKServerUtil.queryUpdate { itemInfo, type ->
                                    Log.d("queryUpdate", "informationList: ${itemInfo}, ${type}")
                                }
                            }
                            "PING"->{
                                KKServerUtil.queryPing { itemInfo, type ->
                                    Log.d("queryPing", "informationList: ${itemInfo}, ${type}")
                                }
                            }
                            "查询最快服务器" -> {
                                // Moved off the calling thread, so the dialog callback returns at
                                // once.
                                launchInIOThread {
                                    queryServerUrlAction()
                                }
                            }
                            else->{
                                // Any label not matched above, such as the dialog's placeholder
                                // title, falls through here.
                                bCallOk = false
                            }
                        }
                        // Unknown entries just close the dialog
                        if (!bCallOk) {
                            updateIfChanged(btnDialogShow, false)
                        }
                    }
                }
                // Opens the thermal dialog. Closing is left to the dialog's own unknown-entry
                // path.
                DescriptiveSwitchItem(DescriptiveBtnItem("--", "热功能","执行代码调试的热功能", R.drawable.ic_solar_file_smile_linear)
                ) {
                    btnDialogShow.value = true
                }
                Spacer(Modifier.height(10.dp))
            }
            // Offered only on RS485 devices. lockDeviceCache is raised before navigating to the
            // sniff route with the current MAC and SN.
            if (BmsInfoMainConfig.device.isDeviceBasedRS485) {
                DescriptiveSwitchItem(DescriptiveBtnItem("--", "读写重定向","你可以在这里设置助手读写接口(UUID)", R.drawable.ic_outline_switch_access_shortcut)
                ) {
                    BmsInfoMainConfig.lockDeviceCache.set(true)
                    AppPageRoute.ShowBmsConnect("sub_cont_rs485_sniff", BmsInfoMainConfig.macAddress, BmsInfoMainConfig.deviceSN)
                }
                Spacer(Modifier.height(10.dp))
            }

            // Local description of a destructive action. dialogText defaults to the title, and
            // icon defaults to a generic drawable.
            data class dataItem(
                val title: String,
                val value: String,
                val callBack: (callBack:Boolean) -> Unit,
                val dialogText: String = title,
                val icon: Int = R.drawable.ic_test1
            )

            // Two confirm-guarded actions. Each callback receives true only from the dialog's
            // confirm button and does nothing on false.
            val items = listOf(
                dataItem("删除设备", "将会删除此设备的所有分析数据定位数据等...", { success ->
                    if (success) {
                        // The order matters: a marker is recorded, the token flag is set, and
                        // navigation goes home before removeDeviceData runs for the current MAC.
                        Shake.set("BmsInfoMainConfig.removeDeviceData()")
                        bConfig.isRemoveDeviceDataOnToken = true
                        AppPageRoute.ShowHome()
                        BmsInfoMainConfig.removeDeviceData(BmsInfoMainConfig.macAddress)
                    }
                }, icon = R.drawable.ic_shield_xmark),
                dataItem("清空定位", "将会删除此设备的所有定位数据...", { success ->
                    if (success) {
                        // Nothing is cleared when deviceDirPath returns null. Otherwise the JSON
                        // history file under the device directory is deleted first.
                        BmsInfoMainConfig.deviceDirPath()?.also { path->
                            val txtPath = File(mContextFilesDir, "$path/LocationDataList.json")
                            FsUtil.deleteFileOrDir(txtPath)
                            // Clears both the UI history list and the shared in-memory history,
                            // and drops the selected entry. Unlike the debug prune, no lock on
                            // lastLocationHistory is held here.
                            strings.positioningHistoryList.clear()
                            BmsInfoMainConfig.lastLocationHistory.clear()
                            updateIfChanged(BmsInfoMainConfig.positioningHistorySelected,null)
                            // Resets both stored coordinate pairs to 0 and the place name and
                            // address to empty strings.
                            bConfig.position.also {
                                it.AMAPpositioningLatitude = 0.0f
                                it.AMAPpositioningLongitude= 0.0f
                                it.locationName= ""
                                it.locationAddress= ""
                                it.TXpositioningLatitude= 0.0f
                                it.TXpositioningLongitude= 0.0f
                            }
                            // Zeroes the device's location id and count, so location numbering for
                            // this device starts over.
                            BmsInfoMainConfig.device.run {
                                locationDataId = 0L
                                locationHistoryCount = 0
                            }
                            // Database events are removed by the device's macAddressID as the last
                            // step, after the files and memory are cleared.
                            bPowerDbHelper.locationEvent.removeAllLocationEvent(BmsInfoMainConfig.device.macAddressID)
                        }
                    }
                }, icon = R.drawable.ic_iconoir_time_zone)
            )

            // remember inside forEach is tied to each iteration's call position. The items list is
            // fixed, so each action keeps its own dialog flag across recompositions.
            items.forEach { item ->
                val btnDialogShow =  remember { mutableStateOf(false) }
                if (btnDialogShow.value) {
                    // Both the title and the body use dialogText. Neither item sets it, so both
                    // lines show the item title.
                    AlertDialogExample(
                        item.dialogText,
                        item.dialogText
                    ){
                        // Runs the action first and then hides the dialog, for confirm and cancel
                        // alike.
                        item.callBack(it)
                        updateIfChanged(btnDialogShow, false)
                    }
                }
                // The row's tap only opens the confirmation dialog. The action itself runs from
                // the dialog callback above.
                DescriptiveSwitchItem(DescriptiveBtnItem("--", item.title ,item.value, item.icon)
                ) {
                    updateIfChanged(btnDialogShow, true)
                }
                Spacer(Modifier.height(10.dp))
            }
            Spacer(Modifier.height(15.dp))
        }
    }
}
