/*
 * Builds the settings sections for the keep-alive and notification-method screens, each a titled
 * group of Compose switch items held in a snapshot list. Every switch is seeded from a BConfig
 * field when the section is built, and its callback writes the new value straight back into that
 * field. The battery-optimization switch also asks for a permission over IpcMain, and the answer
 * arrives later on the main thread. The four reminder sections share one list builder that picks a
 * PushMethod object by id string, and every toggle in that list goes through a single dispatcher
 * keyed by the item key.
 */
package com.cytador.kkbms.assistant.ui.config

import android.os.Build
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.cytador.kkbms.assistant.ApplicationConfig
import com.cytador.kkbms.assistant.BConfig
import com.cytador.kkbms.assistant.BKV
import com.cytador.kkbms.assistant.EventBusPermission
import com.cytador.kkbms.assistant.R
import com.cytador.kkbms.assistant.ipcChannel.IpcMain
import com.cytador.kkbms.assistant.ipcChannel.LiveEvent
import com.cytador.kkbms.assistant.ui.config.element.DescriptiveSwitchItem
import com.cytador.kkbms.assistant.ui.equalsIgnoreCase
import com.cytador.kkbms.assistant.util.launchInMainThread

/**
 * A section of the settings screen: a title and description plus the switch rows, kept in a
 * SnapshotStateList so Compose recomposes when rows are added or removed.
 */
data class DescriptiveSwitchMainItem(
    val title: String,
    val description: String,
    val valueList: SnapshotStateList<DescriptiveSwitchItem>,
) {
    companion object{
        /**
         * Reads the stored boolean from BKV into a new mutable state; the state is not written
         * back when it changes, and BKV must be non-null here or the !! throws
         * NullPointerException.
         */
        fun getBool(key: String, defValue: Boolean) = mutableStateOf(BKV!!.getBoolean(key, defValue))

        /**
         * Wraps the single permission in a one-element list, so a response only matches if its
         * permission list holds exactly that one string.
         */
        fun registerPermissions(permissions: String, callback: (EventBusPermission) -> Unit) {
            registerPermissions(mutableListOf(permissions)) {
                callback(it)
            }
        }
        /**
         * Sends a permission request over IPC with the given list; the response handler returns
         * true only for a response whose list equals the request, and false for any other
         * response.
         */
        fun registerPermissions(permissions: List<String>, callback: (EventBusPermission) -> Unit) {
            IpcMain.sendEventBusPermission(
                EventBusPermission(null, false, false, permissions, false, true)
            ) {
                // Only the response for exactly the requested permissions is consumed
                if (permissions.size == it.permissions.size) {
                    // List equality compares element by element in order, so a response with the
                    // same permissions in a different order does not match and the callback is not
                    // called.
                    if (permissions == it.permissions) {
                        // The callback is posted to the main thread because it may touch Compose
                        // state such as a switch's isSelected.
                        launchInMainThread {
                            callback(it)
                        }
                        return@sendEventBusPermission true
                    }
                }
                return@sendEventBusPermission false
            }
        }

        /**
         * Chooses the background-permission hint text for the device's ROM family. The
         * manufacturer is uppercased, then folded into a group when equalsIgnoreCase matches one
         * of the listed names; for example "realme" becomes "REALME", is grouped as "OPPO", and
         * yields the Color OS hint.
         */
        fun KeepAliveAllowsBackgroundPopup(): String {
            val manufacturer = Build.MANUFACTURER.uppercase()
            // Group manufacturers by ROM family; others keep their own name
            var rom = manufacturer
            if (manufacturer equalsIgnoreCase arrayOf("OnePlus", "OPPO", "realme")) {
                rom = "OPPO"
            }
            if (manufacturer equalsIgnoreCase arrayOf("XIAOMI", "Redmi", "blackshark")) {
                rom = "XIAOMI"
            }
            if (manufacturer equalsIgnoreCase arrayOf("HUAWEI")) {
                rom = "HUAWEI"
            }
            if (manufacturer equalsIgnoreCase arrayOf("VIVO")) {
                rom = "VIVO"
            }
            if (manufacturer equalsIgnoreCase arrayOf("SAMSUNG")) {
                rom = "SAMSUNG"
            }
            // "HONOR" is reached only when the uppercased manufacturer is itself HONOR, since no
            // grouping above assigns it; any manufacturer with no branch gets the generic
            // settings-page hint.
            when (rom) {
                "HUAWEI" -> return "华为手机: 手机管家 -> 自启动、允许后台运行、允许后台管理、允许后台管理"
                "HONOR" -> return "荣耀手机: 手动管理 -> 自启动、允许关联启动、允许后台"
                "VIVO" -> return "VIVO手机: 1: 权限管理 -> 单项权限、自启动\n2: 设置 -> 电池管理 -> 后台高耗电 -> 开启"
                "OPPO" -> return "Color OS:应用管理-> 耗电管理 / 闲置应用 "
                "XIAOMI" -> return "米系： 应用管理 ->自启动、省电策略 允许通知"
                "SAMSUNG" -> return "三星手机：1：智能管理器 -> 自动运行应用程序 -> 勾选2：常规管理 -> 电池 -> 用电管理 -> 自动运行应用程序 -> 勾选3：应用程序 -> 某个应用 -> 电池 -> 允许后台活动 -> 勾选"
                else -> return "点击后会跳转到应用权限设置界面，请尽可能开启"
            }
        }

        /**
         * Builds the four keep-alive switches, each seeded with the current BConfig.keepAlive
         * value at the moment this is called; rebuilding the section reads the config again.
         */
        fun KeepAlive(): DescriptiveSwitchMainItem {
            return DescriptiveSwitchMainItem(
                "后台保活",
                "开启前三项授权或设置，不禁用通知栏，避免APP被杀",
                mutableStateListOf(
                    DescriptiveSwitchItem(
                        "allowsBackground",
                        "应用允许后台",
                        KeepAliveAllowsBackgroundPopup(),
                        mutableStateOf(BConfig.keepAlive.allowsBackgroundKA),
                        R.drawable.ic_mac
                    ) { _, item ->
                        BConfig.keepAlive.allowsBackgroundKA = item.isSelected?.value ?: false
                        // Turning the switch on also opens the permission activity through the app
                        // command channel; turning it off only stores false.
                        if (item.isSelected?.value == true) {
                            IpcMain.appCommand.startPermissionActivity()
                        }
                    },
                    DescriptiveSwitchItem(
                        "IgnoreBatteryOptimization",
                        "忽略电池优化设置",
                        "部分机型还需要在应用设置中开启 如: 一加,三星,VIVO,OPPO",
                        mutableStateOf(BConfig.keepAlive.ignoreBatteryOptimizationKA),
                        R.drawable.ic_mac
                    ) { z, item ->
                        if (!z) {
                            // When the callback receives false, the item is re-enabled and forced
                            // back to selected, and the stored flag is not changed in this branch.
                            item.isDisable?.value = false
                            item.isSelected?.value = true
                        } else {
                            // The result arrives later on the main thread. On success the stored
                            // flag is copied from the switch again. On failure both the switch and
                            // the stored flag are cleared.
                            registerPermissions("android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS") {
                                if (it.isSuccess) {
                                    // Copies the switch state again rather than writing true, so
                                    // the stored value follows whatever the switch shows when the
                                    // answer arrives.
                                    BConfig.keepAlive.ignoreBatteryOptimizationKA =
                                        item.isSelected?.value ?: false
                                } else {
                                    item.isSelected?.value = false
                                    BConfig.keepAlive.ignoreBatteryOptimizationKA = false
                                }
                            }
                            // Runs right after the request is sent, before any answer, so the flag
                            // first holds the switch state and is overwritten later if the request
                            // fails.
                            BConfig.keepAlive.ignoreBatteryOptimizationKA =
                                item.isSelected?.value ?: false
                        }
                    },
                    DescriptiveSwitchItem(
                        "StatusBarDisplay",
                        "状态栏常态显示(推荐)",
                        "此选项启动时将会在状态栏常态显示BMS电量信息",
                        mutableStateOf(BConfig.keepAlive.statusBarDisplayKA),
                        R.drawable.ic_mac
                    ) { _, item ->
                        BConfig.keepAlive.statusBarDisplayKA = item.isSelected?.value ?: false
                    },
                    DescriptiveSwitchItem(
                        "LockInRecentTasks",
                        "在最近任务列表中加锁",
                        "加锁成功后应用在最近任务列表有带有锁的图标",
                        mutableStateOf(BConfig.keepAlive.lockInRecentTasksKA),
                        R.drawable.ic_mac
                    ) { _, item ->
                        BConfig.keepAlive.lockInRecentTasksKA = item.isSelected?.value ?: false
                    },
                )
            )
        }
        /**
         * Builds the push-method switches for one reminder kind. The id chooses the PushMethod:
         * for example "::pushMethod::charge" picks BConfig.reminder.chargingReminder, and any
         * unknown id falls back to regularReminder. selectMap seeds one mutable state per key from
         * that object, and the callbacks write into the same chosen object reference.
         */
        fun BatteryReminderBtnList(
            id: String,
            selectSet: ApplicationConfig.PushMethod = when (id) {
                "::pushMethod::regular" -> BConfig.reminder.regularReminder//常规汇报推送方式
                "::pushMethod::charge" -> BConfig.reminder.chargingReminder//充电通知推送方式
                "::pushMethod::urgent" -> BConfig.reminder.lowPowerReminder//低电量推送方式
                "::pushMethod::abnormal" -> BConfig.reminder.abnormalReminder//异常提醒推送方式
                else -> BConfig.reminder.regularReminder
            },
            selectMap: Map<String, MutableState<Boolean>> = mutableMapOf(
                "PushPlus" to mutableStateOf(selectSet.pushPlus),
                "WeComRobot" to mutableStateOf(selectSet.weComRobot),
                "PhoneVibration" to mutableStateOf(selectSet.phoneVibration),
                "WebHOOK" to mutableStateOf(selectSet.webHOOK),
                "PhoneFlash" to mutableStateOf(selectSet.phoneFlash),
                "Notify" to mutableStateOf(selectSet.notify),
                "EmailPush" to mutableStateOf(selectSet.emailPush),
                "Bracelet" to mutableStateOf(selectSet.bracelet),
                "AlarmClock" to mutableStateOf(selectSet.alarmClock),
                "DisplaysBarrage" to mutableStateOf(selectSet.displaysBarrage),
                "BroadcastMusic" to mutableStateOf(selectSet.broadcastMusic),
            ),
        ): SnapshotStateList<DescriptiveSwitchItem> {
            // Seven rows are built; the Notify, PhoneFlash and EmailPush rows pass an extra
            // mutableStateOf(true) to DescriptiveSwitchItem. The vibration and flash descriptions
            // embed the current BConfig mode and repeat values only when the list is built.
            return mutableStateListOf(
                DescriptiveSwitchItem(
                    "Notify",
                    "推送消息/横幅",
                    "您需要允许助手的通知权限以及横幅权限",
                    selectMap["Notify"],
                    R.drawable.ic_mac,
                    mutableStateOf(true)
                ) { z, item ->
                    batteryReminderBtnListCallback(selectSet, z, item)
                },
                DescriptiveSwitchItem(
                    "PushPlus", "公众号(push plus)", "推送到pushplus(推送加)的公众号等",
                    selectMap["PushPlus"], R.drawable.ic_mac
                ) { z, item ->
                    batteryReminderBtnListCallback(selectSet, z, item)
                },
                DescriptiveSwitchItem(
                    "WeComRobot", "推送微信(企业微信机器人)", "推送到企业微信官方机器人",
                    selectMap["WeComRobot"], R.drawable.ic_mac
                ) { z, item ->
                    batteryReminderBtnListCallback(selectSet, z, item)
                },
                DescriptiveSwitchItem(
                    "WebHOOK", "WebHOOK", "配置你熟悉的web hook 提醒 如 飞书/微信/钉钉",
                    selectMap["WebHOOK"], R.drawable.ic_mac
                ) { z, item ->
                    batteryReminderBtnListCallback(selectSet, z, item)
                },
                DescriptiveSwitchItem(
                    "PhoneVibration", "手机震动", "手机振动提醒 当前：${BConfig.sendVibrationMode} *${BConfig.sendVibrationRepeat}",
                    selectMap["PhoneVibration"], R.drawable.ic_mac
                ) { z, item ->
                    batteryReminderBtnListCallback(selectSet, z, item)
                },
                DescriptiveSwitchItem(
                    "PhoneFlash", "闪光灯", "触发闪光灯 当前:${BConfig.sendFlashMode} *${BConfig.sendFlashRepeat}",
                    selectMap["PhoneFlash"], R.drawable.ic_mac, mutableStateOf(true)
                ) { z, item ->
                    batteryReminderBtnListCallback(selectSet, z, item)
                },
                DescriptiveSwitchItem(
                    "EmailPush", "邮箱推送", "推送到邮箱 如微信/QQ可以收到(收取具有延迟性)",
                    selectMap["EmailPush"], R.drawable.ic_mac, mutableStateOf(true)
                ) { z, item ->
                    batteryReminderBtnListCallback(selectSet, z, item)
                },
            )
        }


        /**
         * Maps the toggled item's key to the matching PushMethod field and stores the new state z
         * there; a key with no branch is ignored and changes nothing.
         */
        private fun batteryReminderBtnListCallback(
            method: ApplicationConfig.PushMethod,
            z: Boolean,
            item: DescriptiveSwitchItem,
        ) {
            when (item.key) {
                "Notify" -> method.notify = z
                "PhoneVibration" -> {
                    method.phoneVibration = z
                    // Only switching vibration on sends a vibration event through LiveEvent;
                    // switching it off sends nothing.
                    if (z) LiveEvent.sendVibration()
                }
                "WebHOOK" -> method.webHOOK = z
                "BroadcastMusic" -> method.broadcastMusic = z
                "EmailPush" -> method.emailPush = z
                "Bracelet" -> method.bracelet = z
                "PhoneFlash" -> {
                    method.phoneFlash = z
                    // Like vibration, only switching the flash on sends a flashing event through
                    // LiveEvent.
                    if (z) LiveEvent.sendFlashing()
                }
                "AlarmClock" -> method.alarmClock = z
                "WeComRobot" -> method.weComRobot = z
                "PushPlus" -> method.pushPlus = z
                "DisplaysBarrage" -> method.displaysBarrage = z
            }
        }

        /**
         * Each of the four section builders pairs a title with one id: regular uses
         * regularReminder, urgent uses lowPowerReminder, charge uses chargingReminder and abnormal
         * uses abnormalReminder. Each call builds fresh states from the current config.
         */
        fun BatteryReminder(): DescriptiveSwitchMainItem {
            return DescriptiveSwitchMainItem(
                "推送方式(常规)",
                "你可以设置多种消息推送方式以保证自己能够实时掌握",
                BatteryReminderBtnList("::pushMethod::regular")
            )
        }
        fun BatteryReminderWarn(): DescriptiveSwitchMainItem {
            return DescriptiveSwitchMainItem(
                "推送方式(告急)",
                "此推送方式仅在低电量阈值触发时才是触发",
                BatteryReminderBtnList("::pushMethod::urgent")
            )
        }
        fun BatteryCharge(): DescriptiveSwitchMainItem {
            return DescriptiveSwitchMainItem(
                "推送方式(充电)",
                "此推送方式仅充电事件触发",
                BatteryReminderBtnList("::pushMethod::charge")
            )
        }
        fun BatteryReminderError(): DescriptiveSwitchMainItem {
            return DescriptiveSwitchMainItem(
                "推送方式(异常告警)",
                "此推送方式仅异常告警事件触发",
                BatteryReminderBtnList("::pushMethod::abnormal")
            )
        }
    }
}
