/*
 * Builds the debug section of the config screen as one Compose function that reads and writes
 * BConfig and BKV directly. Each row's click or switch callback does one of these things: changes
 * a setting, exports or deletes log files, or restarts the app through IpcMain.appCommand. The
 * upper rows render for everyone: logs, connection switches, reset and restart. Past the
 * _debug.isDebug check, only internal tools follow. Local remember state holds the reset dialog
 * flag, the route refresh counter and the key check message, while most switches seed their state
 * once from BConfig and write changes straight back.
 */
package com.cytador.kkbms.assistant.ui.config.SubPage

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cytador.kkbms.assistant.BConfig
import com.cytador.kkbms.assistant.BKV
import com.cytador.kkbms.assistant.mContextFilesDir
import com.cytador.kkbms.assistant.R
import com.cytador.kkbms.assistant.ipcChannel.IpcMain
import com.cytador.kkbms.assistant.ipcChannel.LiveEvent
import com.cytador.kkbms.assistant.ui.SUB_PATH_LIST
import com.cytador.kkbms.assistant.ui.SUB_PATH_NAME_LIST
import com.cytador.kkbms.assistant.ui.isRegistrationCodeFormat
import com.cytador.kkbms.assistant.ui.updateIfChanged
import com.cytador.kkbms.assistant.ui.bmsInfo.batInfoPage.ShowBatInfoPageElement
import com.cytador.kkbms.assistant.ui.config.ConfigPageStrings
import com.cytador.kkbms.assistant.ui.config.element.DescriptiveBtnItem
import com.cytador.kkbms.assistant.ui.config.element.DescriptiveSwitchItem
import com.cytador.kkbms.assistant.ui.config.element.SingleInput
import com.cytador.kkbms.assistant.ui.config.element.SingleTitle
import com.cytador.kkbms.assistant.ui.element.AccordionElevatedCard
import com.cytador.kkbms.assistant.ui.element.AccordionElevatedCardItemType
import com.cytador.kkbms.assistant.ui.theme.ColorConfigPage
import com.cytador.kkbms.assistant.util.FsUtil
import com.cytador.kkbms.assistant.util.TimerManager
import com.cytador.kkbms.assistant.util.dateTimeFormat

import java.io.File

import org.example.KKKeyUtils
import org.example.isNetKKey

/**
 * strings defaults to a fresh ConfigPageStrings. The log view row and the internal switches
 * receive it, so a caller must pass its own shared instance for the filtersName change to be seen
 * outside this function.
 */
@Composable
fun ShowPageDebug(
    strings: ConfigPageStrings = ConfigPageStrings(),
) {
    // Counter bumped by the route callbacks. Its value is read at the route block below, so each
    // increment recomposes that block. It starts at 0 and only grows, so the >= 0 test there
    // always passes.
    val ioUpdateId = remember { mutableStateOf(0) }
    // Relative paths checked and read through FsUtil's context helpers. The export walks them
    // reversed, so log.bak text is written before log text.
    val filters = listOf("Console/log", "Console/log.bak")

    val context = LocalContext.current

    SingleTitle("日志工具", "您可以在这里查看/导出助手运行日志")
    Spacer(modifier = Modifier.height(10.dp))

    DescriptiveSwitchItem(
        DescriptiveBtnItem(
            "--",
            "显示软件日志",
            "在助手内部查看软件日志",
            R.drawable.ic_console
        )
    ) {
        // Tapping only hands "LOG_CAT" to strings.filtersName. No log view is built in this
        // function.
        strings.filtersName.updateIfChanged("LOG_CAT")
    }

    Spacer(modifier = Modifier.height(10.dp))


    DescriptiveSwitchItem(
        DescriptiveBtnItem(
            "--",
            "导出日志到下载",
            "将日志“下载”到 Downloads 目录",
            R.drawable.ic_console
        )
    ) {

        // Built fresh per click. Each existing file adds a newline followed by its whole text.
        // With both present the result is "\n" + bak + "\n" + log. With neither present it stays
        // empty and the export call still runs.
        var data = ""
        for (i in filters.reversed()) {
            if (!FsUtil.existsContext(i)) {
                continue
            }
            data += "\n"
            data += FsUtil.readContextText(i)
        }

        // The name carries the dateTimeFormat() stamp, so exports with different stamps do not
        // share a file name.
        exportLogWithDownloadManager(context, data, "KKBMS_DEBUG_" + dateTimeFormat() + ".txt")
    }

    Spacer(modifier = Modifier.height(10.dp))

    // Switch state is seeded from BConfig.isDeviceModelForNFR only on first composition. The
    // callback writes each new value straight back to BConfig. The native floating window row
    // below uses the same pattern.
    DescriptiveSwitchItem(
        null,
        switch = DescriptiveSwitchItem(
            key = "",
            title = "第三方使用RF蓝牙连接",
            description = "更稳定的连接与更新（第三方模块）",
            isSelected = remember { mutableStateOf(BConfig.isDeviceModelForNFR) },
            iconID = R.drawable.ri_supabase_line_fill,
        ) { checked, _ ->
            BConfig.isDeviceModelForNFR = checked
        }
    )

    Spacer(modifier = Modifier.height(10.dp))


    DescriptiveSwitchItem(
        null,
        switch = DescriptiveSwitchItem(
            key = "",
            title = "使用原生悬浮窗控件(更稳定)",
            description = "原生悬浮窗更稳定",
            isSelected = remember { mutableStateOf(BConfig.isNativeFloatingWindow) },
            iconID = R.drawable.ri_supabase_line_fill,
        ) { checked, _ ->
            BConfig.isNativeFloatingWindow = checked
        }
    )

    Spacer(modifier = Modifier.height(10.dp))

    // Declared ahead of the reset row that sets it. When true, the dialog is composed at this
    // point. Confirming wipes settings and restarts; cancelling only hides the dialog again.
    var isShowAlertDialog = remember { mutableStateOf(false) }
    if (isShowAlertDialog.value) {
        ShowBatInfoPageElement.AlertDialogExample(
            dialogTitle = "是否确认删除",
            dialogText = "本操作不可撤销（完成时自动重开助手）"
        ) { confirmation ->
            if (confirmation) {
                // Keys matching this pattern survive the reset
                for (i in BKV!!.allKeys() ?: emptyArray<String>()) {
                    // The match is a case-insensitive substring search, not a whole-key match. Any
                    // key that merely contains one of these names, such as "oldAndroidIdCache", is
                    // kept as well.
                    if (i.contains(
                            Regex(
                                "isFreeVersion|" +
                                        "trialStartTime|appStartNumberRuns|firstInstallDay|" +
                                        "registrationCode|registrationUser|" +
                                        "batteriesSeriesJoinMax|androidId|" +
                                        "processStartTime|detectUpdateAppVersion|" +
                                        "lastDetectedUpdateTime|lastAutoDetectedUpdateTime|lastAppUpdateTime|" +
                                        "firstAppInstallTime|appVersionName|appVersionCode|forcedUpdateEnable|" +
                                        "BatteryDataLoggingAnomalousInvolvement",
                                setOf(RegexOption.IGNORE_CASE)
                            )
                        )
                    )
                        continue
                    BKV!!.remove(i)
                }
                (IpcMain.appCommand).restartApp()
                // Returns without clearing isShowAlertDialog, because the app is being restarted.
                // Only the cancel path reaches the line that hides the dialog.
                return@AlertDialogExample
            }
            isShowAlertDialog.value = false
        }
    }
    DescriptiveSwitchItem(
        DescriptiveBtnItem(
            "--",
            "示例工作室官网",
            "您可以通过此向我们留下宝贵的意见/建议",
            R.drawable.ic_mage_message_round_square
        )
    ) {
        LiveEvent.sendOpenUrl("http://assistant-home.example")
    }

    Spacer(modifier = Modifier.height(30.dp))

    SingleTitle("调试助手", "一些简单对助手进行修复和测试的功能")
    Spacer(modifier = Modifier.height(10.dp))




    DescriptiveSwitchItem(
        DescriptiveBtnItem(
            "--",
            "重启APP",
            "重启APP",
            R.drawable.ic_solar_restart_square_line_duotone
        )
    ) {
        (IpcMain.appCommand).restartApp()
    }


    Spacer(modifier = Modifier.height(10.dp))


    // Only opens the confirmation dialog declared above. The BKV key removal and restart run in
    // that dialog's callback.
    DescriptiveSwitchItem(
        DescriptiveBtnItem(
            "--",
            "恢复配置初始化",
            "此选项将会重置所有用户设置到默认",
            R.drawable.ic_material_symbols_light_reset_wrench_outline_rounded
        )
    ) {
        isShowAlertDialog.value = true
    }


    Spacer(modifier = Modifier.height(10.dp))





    Spacer(modifier = Modifier.height(8.dp))

    // For regular users the page ends here with bottom padding. Everything below is composed only
    // while _debug.isDebug is true.
    if (!BConfig._debug.isDebug) {
        Spacer(modifier = Modifier.height(200.dp))
        return
    }


    Spacer(modifier = Modifier.height(30.dp))

    SingleTitle("内部工具", "以下显示的所有内容不会对普通用户显示")
    Spacer(modifier = Modifier.height(10.dp))

    DescriptiveSwitchItem(
        DescriptiveBtnItem(
            "--",
            "重新注册",
            "移除注册码，并重新注册",
            R.drawable.ic_logo_x150
        )
    ) {
        // Clears the stored code and user flag first, then schedules the restart 500 ms later
        // through TimerManager instead of restarting inline.
        BConfig.registrationCode = ""
        BConfig.registrationUser = false
        TimerManager.setTimeout(500) {
            (IpcMain.appCommand).restartApp()
        }
    }
    Spacer(modifier = Modifier.height(10.dp))
    DescriptiveSwitchItem(
        DescriptiveBtnItem(
            "--",
            "删除日志",
            "移除所有日志内容",
            R.drawable.ic_logo_x150
        )
    ) {
        // Removes the whole Console folder under mContextFilesDir in one call, and skips the call
        // when the folder is absent.
        val _console = File(mContextFilesDir, "Console")
        if (_console.exists()) {
            FsUtil.deleteFileOrDir(_console)
        }
    }
    Spacer(modifier = Modifier.height(10.dp))
    DescriptiveSwitchItem(
        DescriptiveBtnItem(
            "--",
            "关闭调试模式",
            "点击关闭调试模式",
            R.drawable.ic_logo_x150
        )
    ) {
        // Only the stored flag changes here. The internal rows disappear once this function
        // recomposes and reads the new value at the check above.
        BConfig._debug.isDebug = false
    }
    Spacer(modifier = Modifier.height(10.dp))




    // The internal switches from here down all pass strings and seed their state once from the
    // matching BConfig._debug field.
    DescriptiveSwitchItem(
        strings,
        switch = DescriptiveSwitchItem(
            key = "--",
            title = "不要强制重整环境",
            description = "即使是数据无更新也不要触发环境重整",
            isSelected = remember {
                mutableStateOf(
                    BConfig._debug._DEBUG_NO_BT_ENV_CORRECTION
                )
            },
            iconID = R.drawable.ic_mac,
        ) { checked, _ ->
            BConfig._debug._DEBUG_NO_BT_ENV_CORRECTION = checked
        })
    Spacer(modifier = Modifier.height(10.dp))




    DescriptiveSwitchItem(
        strings,
        switch = DescriptiveSwitchItem(
            key = "--",
            title = "电池充电数据模拟达标",
            description = "此选项仅已备案激活码下有效",
            isSelected = remember {
                mutableStateOf(
                    BConfig._debug._DEBUG_AUTO_BMS_BATTERY_CHARGE_FINISH
                )
            },
            iconID = R.drawable.ic_mac,
        ) { checked, _ ->
            if (BConfig.isDebugKKkey()) {
                // Written only when BConfig.isDebugKKkey() returns true; otherwise the callback
                // leaves the flag unchanged. The next two switches use the same gate.
                BConfig._debug._DEBUG_AUTO_BMS_BATTERY_CHARGE_FINISH = checked
            }
        })
    Spacer(modifier = Modifier.height(10.dp))

    DescriptiveSwitchItem(
        strings,
        switch = DescriptiveSwitchItem(
            key = "--",
            title = "指令发送时忽略30秒未更新",
            description = "此选项仅已备案激活码下有效",
            isSelected = remember {
                mutableStateOf(
                    BConfig._debug._DEBUG_IGNORE_UPDATE_STALLED
                )
            },
            iconID = R.drawable.ic_mac,
        ) { checked, _ ->
            if (BConfig.isDebugKKkey()) {
                BConfig._debug._DEBUG_IGNORE_UPDATE_STALLED = checked
            }
        })
    Spacer(modifier = Modifier.height(10.dp))

    DescriptiveSwitchItem(
        strings,
        switch = DescriptiveSwitchItem(
            key = "--",
            title = "指令发送时忽略风险评估",
            description = "此选项仅已备案激活码下有效",
            isSelected = remember {
                mutableStateOf(
                    BConfig._debug._DEBUG_IGNORE_RISK_AUTHORIZATION
                )
            },
            iconID = R.drawable.ic_mac,
        ) { checked, _ ->
            if (BConfig.isDebugKKkey()) {
                BConfig._debug._DEBUG_IGNORE_RISK_AUTHORIZATION = checked
            }
        })
    Spacer(modifier = Modifier.height(10.dp))

    DescriptiveSwitchItem(
        strings,
        switch = DescriptiveSwitchItem(
            key = "--",
            title = "调试悬浮窗",
            description = "调试悬浮窗",
            isSelected = remember {
                mutableStateOf(
                    BConfig._debug._DEBUG_IS_FLOATING_FLAG
                )
            },
            iconID = R.drawable.ic_mac,
        ) { checked, _ ->
            BConfig._debug._DEBUG_IS_FLOATING_FLAG = checked
        })
    Spacer(modifier = Modifier.height(10.dp))

    DescriptiveSwitchItem(
        strings,
        switch = DescriptiveSwitchItem(
            key = "--",
            title = "不要发送查询指令",
            description = "不要发送查询指令并只读",
            isSelected = remember {
                mutableStateOf(
                    BConfig._debug._DEBUG_NO_BMS_QUERY
                )
            },
            iconID = R.drawable.ic_mac,
        ) { checked, _ ->
            BConfig._debug._DEBUG_NO_BMS_QUERY = checked
        })
    Spacer(modifier = Modifier.height(10.dp))


    DescriptiveSwitchItem(
        strings,
        switch = DescriptiveSwitchItem(
            key = "--",
            title = "启动时不连接BMS",
            description = "启动时不连接BMS，仅显示页面",
            isSelected = remember {
                mutableStateOf(
                    BConfig._debug._DEBUG_NO_BMS_CONNECT
                )
            },
            iconID = R.drawable.ic_mac,
        ) { checked, _ ->
            BConfig._debug._DEBUG_NO_BMS_CONNECT = checked
        })
    Spacer(modifier = Modifier.height(10.dp))

    DescriptiveSwitchItem(
        strings,
        switch = DescriptiveSwitchItem(
            key = "--",
            title = "热功能",
            description = "是否启用热功能自动显示",
            isSelected = remember {
                mutableStateOf(
                    BConfig._debug._DEBUG_SHOW_THERMAL_FUNCTION
                )
            },
            iconID = R.drawable.ic_mac,
        ) { checked, _ ->
            BConfig._debug._DEBUG_SHOW_THERMAL_FUNCTION = checked
        })
    Spacer(modifier = Modifier.height(10.dp))

    DescriptiveSwitchItem(
        strings,
        switch = DescriptiveSwitchItem(
            key = "--",
            title = "输出蓝牙调试日志",
            description = "--",
            isSelected = remember {
                mutableStateOf(
                    BConfig._debug._DEBUG_DEBUG_BT
                )
            },
            iconID = R.drawable.ic_mac,
        ) { checked, _ ->
            BConfig._debug._DEBUG_DEBUG_BT = checked
        })
    Spacer(modifier = Modifier.height(10.dp))

    DescriptiveSwitchItem(
        strings,
        switch = DescriptiveSwitchItem(
            key = "--",
            title = "输出APP活跃心跳日志",
            description = "--",
            isSelected = remember {
                mutableStateOf(
                    BConfig._debug._____DEBUG_PING_APP_HEARTBEAT
                )
            },
            iconID = R.drawable.ic_mac,
        ) { checked, _ ->
            BConfig._debug._____DEBUG_PING_APP_HEARTBEAT = checked
        })
    Spacer(modifier = Modifier.height(10.dp))




    // Order matters here. The fallback in onCustomSelected picks items[5], which is ERROR in this
    // list. Inserting or removing entries before it changes which level becomes the fallback.
    val levelItems: List<AccordionElevatedCardItemType> = listOf(
        AccordionElevatedCardItemType(name = "ALL", description = "--"),
        AccordionElevatedCardItemType(name = "VERBOSE", description = "--"),
        AccordionElevatedCardItemType(name = "DEBUG", description = "--"),
        AccordionElevatedCardItemType(name = "INFO", description = "--"),
        AccordionElevatedCardItemType(name = "WARN", description = "--"),
        AccordionElevatedCardItemType(name = "ERROR", description = "--"),
        AccordionElevatedCardItemType(name = "NONE", description = "--"),
    )


    // onSelected stores the chosen level as its name string. onCustomSelected maps the stored
    // string back to a list entry for display.
    AccordionElevatedCard.show(
        title = "调试收录等级",
        description = listOf("过滤指定级别的日志"),
        items = levelItems,
        onSelected = { BConfig._debug.level = it.name },
        onCustomSelected = { items, getCurrentLast, getCurrentId, getCurrentType ->
            // Falls back to ERROR when the stored level is unknown
            items.firstOrNull { it.name == BConfig._debug.level } ?: items[5]
        }
    )

    Spacer(modifier = Modifier.height(10.dp))


    // Reading ioUpdateId.value here ties this block to the counter. Each route change rebuilds the
    // lists and inputs below from the current BConfig values.
    if (ioUpdateId.value >= 0) {
        Spacer(modifier = Modifier.height(10.dp))


        // One entry per SUB_PATH_LIST key. Keys missing from SUB_PATH_NAME_LIST get the "未知用途"
        // placeholder description.
        val items = SUB_PATH_LIST.map { (typeKey, paths) ->
            AccordionElevatedCardItemType(
                name = typeKey,
                description = SUB_PATH_NAME_LIST[typeKey] ?: "未知用途"
            )
        }

        AccordionElevatedCard.show(
            title = "主要页面路由",
            description = listOf("打开APP时 强制跳转到指定页面"),
            items = items,
            onSelected = {
                BConfig._debug._DEBUG_UNCONDITIONAL_ROUYE_NAME = it.name
                if (it.name.isEmpty()) {
                    // Choosing an empty-named main route also clears the sub route, so no sub
                    // route stays set under a main route that is no longer chosen.
                    BConfig._debug._DEBUG_SUB_NAME = ""
                }
                ioUpdateId.value += 1
            },
            onCustomSelected = { items, getCurrentLast, getCurrentId, getCurrentType ->
                items.firstOrNull { it.name == BConfig._debug._DEBUG_UNCONDITIONAL_ROUYE_NAME }
            }
        )

        Spacer(modifier = Modifier.height(10.dp))
        // Recomputed on each recomposition from the stored main route. An empty or unknown route
        // name yields an empty list, so the sub route card has nothing to pick.
        val subItems: List<AccordionElevatedCardItemType> = SUB_PATH_LIST[BConfig._debug._DEBUG_UNCONDITIONAL_ROUYE_NAME]?.map { path ->
            AccordionElevatedCardItemType(
                name = path,
                description = SUB_PATH_NAME_LIST[path] ?: "未知用途"
            )
        } ?: listOf()


        // Picking a sub route stores it and bumps the counter, so the text input below reloads
        // with the new name.
        AccordionElevatedCard.show(
            title = "子页面路由",
            description = listOf("子页面路由"),
            items = subItems,
            onSelected = {
                BConfig._debug._DEBUG_SUB_NAME = it.name
                ioUpdateId.value += 1
            },
            onCustomSelected = { items, getCurrentLast, getCurrentId, getCurrentType ->
                items.firstOrNull { it.name == BConfig._debug._DEBUG_SUB_NAME }
            }
        )



        Spacer(modifier = Modifier.height(10.dp))
        // remember is keyed on the stored route. When a card pick changes the route, the field
        // restarts from the new value instead of keeping older typed text. Typing here writes
        // through and bumps the counter, so the cards above re-select to match.
        SingleInput(
            title = "主要页面路由",
            description = "打开APP时 强制跳转到指定页面",
            input = remember(BConfig._debug._DEBUG_UNCONDITIONAL_ROUYE_NAME) { mutableStateOf(BConfig._debug._DEBUG_UNCONDITIONAL_ROUYE_NAME) },
            isOlateInputValue = false,
            onValueChange = {
                BConfig._debug._DEBUG_UNCONDITIONAL_ROUYE_NAME = it
                ioUpdateId.value += 1
            }
        )
        Spacer(modifier = Modifier.height(10.dp))
        SingleInput(
            title = "电池信息界面子页路由",
            description = "电池信息界面强制跳转到",
            input = remember(BConfig._debug._DEBUG_SUB_NAME) { mutableStateOf(BConfig._debug._DEBUG_SUB_NAME) },
            isOlateInputValue = false,
            onValueChange = {
                BConfig._debug._DEBUG_SUB_NAME = it
                ioUpdateId.value += 1
            }
        )

        Spacer(modifier = Modifier.height(10.dp))

    }




    // Unkeyed remember: the field shows the value read at first composition, and afterwards only
    // pushes edits into BConfig.
    SingleInput(
        title = "设置检测更新链接",
        description = "设置检测更新链接",
        input = remember { mutableStateOf(BConfig._debug._DEBUG_UP_URL) },
        onValueChange = {
            BConfig._debug._DEBUG_UP_URL = it
        }
    )


    Spacer(modifier = Modifier.height(10.dp))





    SingleInput(
        title = "强制指定deviceSN",
        description = "仅在连接第一次时候生效 SN可以用于解析厂家 容量",
        input = remember { mutableStateOf(BConfig._debug._DEBUG_SN_NAME) },
        onValueChange = {
            BConfig._debug._DEBUG_SN_NAME = it
        }
    )


    Spacer(modifier = Modifier.height(10.dp))


    // Result text for the key check below. The Text row and its spacer are composed only while
    // this is non-empty.
    val registrationCodeFormatInfo = remember { mutableStateOf("") }
    if (registrationCodeFormatInfo.value.isNotEmpty()) {
        Text(
            text = registrationCodeFormatInfo.value,
            color = ColorConfigPage.textTitleSecondly,
            style = MaterialTheme.typography.labelMedium.copy(
                fontSize = 10.sp
            )
        )
        Spacer(modifier = Modifier.height(5.dp))
    }
    val verifyInputValue = remember { mutableStateOf("") }
    // Each edit runs the whole check. Empty input clears the message. If isRegistrationCodeFormat
    // returns null, the message becomes "格式错误". Otherwise the text is parsed by
    // KKKeyUtils.parseKKKey and its date and valid fields decide the message.
    SingleInput(
        title = "验证LOG格式",
        description = "蓝牙数据包格式验证 目前只支持KK BMS格式",
        input = verifyInputValue,
        onValueChange = {
            if (it.isEmpty()) {
                registrationCodeFormatInfo.updateIfChanged("")
                return@SingleInput
            }
            if (isRegistrationCodeFormat(it) == null) {
                registrationCodeFormatInfo.updateIfChanged("格式错误")
                return@SingleInput
            }
            val nTime = System.currentTimeMillis()
            val kkItem = KKKeyUtils.parseKKKey(it)
            if (nTime - 3 * 24 * 60 * 60 * 1000 <= kkItem.date
                && kkItem.date <= nTime + 6 * 24 * 60 * 60 * 1000
            ) {
                // Reached only when kkItem.date lies between three days before and six days after
                // the current time, in milliseconds. Three days is 3*24*60*60*1000 = 259,200,000
                // and six days is 518,400,000, so any date outside that window gives "格式错误2".
                if (kkItem.valid) {
                    registrationCodeFormatInfo.updateIfChanged("格式错误5")
                    // isNetKKey reports back through a callback. Its message replaces "格式错误5" only
                    // when isCover is true; otherwise the message set just above stays.
                    isNetKKey(it, true) { isCover, json, netKKeyInfo ->
                        if (isCover) {
                            registrationCodeFormatInfo.updateIfChanged("格式错误6")
                        }
                    }
                } else {
                    registrationCodeFormatInfo.updateIfChanged("格式错误3")
                }
            } else {
                registrationCodeFormatInfo.updateIfChanged("格式错误2")
            }
        }
    )


    Spacer(modifier = Modifier.height(10.dp))


    // Like the other unkeyed inputs, this one shows the stored value from first composition and
    // writes every edit straight to BConfig._debug.
    SingleInput(
        title = "强制指定显示MAC名称",
        description = "仅在隐私模式下生效",
        input = remember { mutableStateOf(BConfig._debug._DEBUG_SW_MAC) },
        onValueChange = {
            BConfig._debug._DEBUG_SW_MAC = it
        }
    )
    // Same bottom padding as the early return for non-debug users, so both paths end the page with
    // equal space.
    Spacer(modifier = Modifier.height(200.dp))
}
