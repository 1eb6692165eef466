/*
 * Renders a column of settings cards. Each card offers a fixed list of choices, writes the chosen
 * entry's id into one field of bConfig, and finds the current choice by matching that stored field
 * back to an id, falling back to the first entry when nothing matches. The id's unit depends on
 * the card: milliseconds for refresh, reconnect and scan time, minutes for the background and
 * idle-exit timeouts, a plain count for retries, and a signal-strength threshold for the proximity
 * card. BmsBackgroundConnectionTimedout also calls nearBtElevatedCard, so one call to it draws
 * three cards.
 */
package com.cytador.kkbms.assistant.ui.config

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.hjq.toast.Toaster
import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.ui.element.AccordionElevatedCard
import com.cytador.kkbms.assistant.ui.element.AccordionElevatedCardItemType

object RefreshMethod {
    @Composable
    fun nearBtElevatedCard() {
        // The card takes its header as a list of lines, so even a single line is wrapped in a
        // list.
        val headerText =
            listOf("当手机靠近电池时候信号多强会被助手提醒")
        // Each entry's rssi becomes its id, so the value saved to bConfig and the value matched on
        // lookup are both the signal threshold itself.
        val items = nearBtCardValueList.map { item ->
            AccordionElevatedCardItemType(
                name = item.name,
                description = item.description,
                id = item.rssi,
            )
        }
        // The lookup returns the entry whose id equals the saved strength. A saved value that
        // matches no entry, such as -45, falls back to the first entry, the -30 one.
        return AccordionElevatedCard.show(
            "蓝牙靠近连接等级", headerText,
            items,
            onSelected = { bConfig.nearBtConnectStrength = it.id },
            onCustomSelected = { list, type, titleText, bodyText ->
                list.find { it.id == bConfig.nearBtConnectStrength } ?: list.first()
            })
    }

    /**
     * One proximity choice: a label, a short tag, a description and the RSSI threshold saved when
     * the choice is picked.
     */
    data class NearBtCardValueItem(
        val name: String,
        val tag: String,
        val description: String,
        val rssi: Int
    )

    /**
     * Entries run from the strongest threshold, -30, which needs the phone closest, to the
     * loosest, -60. The disable entry saves 0 instead.
     */
    val nearBtCardValueList = listOf(
        NearBtCardValueItem(
            "距离约20CM", "非常近", "当手机距离电池约20CM时候触发", -30
        ),
        NearBtCardValueItem(
            "距离约35CM", "很近", "当手机放在座桶上方时候触发", -40
        ),
        NearBtCardValueItem(
            "距离约50CM", "附近", "[默认]当手机靠近电动车即可提醒", -50
        ),
        NearBtCardValueItem(
            "非常宽松", "宽松", "约人距离一两米时候也可以触发", -60
        ),
        NearBtCardValueItem(
            "禁用", "禁用", "", 0
        )
    )

    /**
     * Refresh interval card. Ids are milliseconds, so 800 is the 0.8-second entry.
     */
    @Composable
    fun RefreshMethodSecond() {
        Spacer(modifier = Modifier.height(20.dp))
        /**
         * The interval is saved as a Long and converted back to Int for matching. That works
         * because every id fits in an Int, the largest being 30000.
         */
        AccordionElevatedCard.show(
            "数据刷新方式（秒）",
            listOf("更高的刷新率实时显示更快  (会额外添加 0.15-5秒 )"),
            listOf(
                AccordionElevatedCardItemType(
                    "0.8秒",
                    "默认值", id = 800
                ),
                AccordionElevatedCardItemType(
                    "3.6秒",
                    "", id = 3600
                ),
                AccordionElevatedCardItemType(
                    "5.2秒",
                    "", id = 5200
                ),
                AccordionElevatedCardItemType(
                    "8.8秒",
                    "", id = 8800
                ),
                AccordionElevatedCardItemType(
                    "10.5秒",
                    "", id = 10500
                ),
                AccordionElevatedCardItemType(
                    "30秒",
                    "", id = 30000
                )
            ),
            onSelected = {
                bConfig.refreshIntervalTime = it.id.toLong()
            }, onCustomSelected = { list, type, titleText, bodyText ->
                list.find { it.id == bConfig.refreshIntervalTime.toInt() } ?: list.first()
            })
        /**
         * Spacers above and below keep this card 20dp apart from its neighbours.
         */
        Spacer(modifier = Modifier.height(20.dp))

    }

    /**
     * Retry-count card. The id is saved directly as the number of retries.
     */
    @Composable
    fun FailedRetry() {
        // The entry for always retrying saves Int.MAX_VALUE - 1, and 0 means no retry. An
        // unmatched saved count, such as 7, shows the first entry, 3 retries.
        AccordionElevatedCard.show("失败重试次数",
            listOf("自动处理失败情况 [通常不建议修改此选项]"),
            listOf(
                AccordionElevatedCardItemType("3次", "", id = 3),
                AccordionElevatedCardItemType("6次", "", id = 6),
                AccordionElevatedCardItemType(
                    "10次",
                    "", id = 10
                ),
                AccordionElevatedCardItemType(
                    "15次",
                    "", id = 15
                ),
                AccordionElevatedCardItemType(
                    "30次",
                    "", id = 30
                ),
                AccordionElevatedCardItemType(
                    "不重试", "[谨慎调整]", id = 0
                ),
                AccordionElevatedCardItemType(
                    "一直", "默认值", id = Int.MAX_VALUE - 1
                ),
            ),
            onSelected = {
                bConfig.failedRetriesNumber = it.id
            }, onCustomSelected = { list, type, titleText, bodyText ->
                list.find { it.id == bConfig.failedRetriesNumber } ?: list.first()
            }
        )
        Spacer(modifier = Modifier.height(10.dp))

    }

    /**
     * Reconnect-delay card. Ids are milliseconds, so the 1-minute entry is 60_000.
     */
    @Composable
    fun ReconnectInterval() {//BMS断开之间自动重连的时间
        Spacer(modifier = Modifier.height(10.dp))
        // As with the refresh card, the saved Long is narrowed to Int for matching; the largest
        // id, 300_000, fits without loss.
        AccordionElevatedCard.show(
            "重连间隔",//BMS正常重连间隔时间
            listOf("BMS 每分钟会强制断开，调整下次重连时间 达到省电目的"),
            listOf(
                AccordionElevatedCardItemType("3秒", "默认值", id = 3_000),
                AccordionElevatedCardItemType("10秒", "", id = 10_000),
                AccordionElevatedCardItemType("30秒", "", id = 30_000),
                AccordionElevatedCardItemType("1分钟", "", id = 60_000),
                AccordionElevatedCardItemType("3分钟", "", id = 180_000),
                AccordionElevatedCardItemType("5分钟", "", id = 300_000),
            ),
            onSelected = {
                bConfig.reconnectionIntervalTime = it.id.toLong()
            }, onCustomSelected = { list, type, titleText, bodyText ->
                list.find { it.id == bConfig.reconnectionIntervalTime.toInt() } ?: list.first()
            })
        Spacer(modifier = Modifier.height(10.dp))

    }


    /**
     * Bluetooth discovery duration card. Ids are milliseconds, and the continuous-scan entry uses
     * 0.
     */
    @Composable
    fun BluetoothScanTime() {
        Spacer(modifier = Modifier.height(10.dp))
        // Besides saving the timeout, picking an entry shows a toast that names it. An unmatched
        // saved value falls back to the 5-second entry.
        AccordionElevatedCard.show(
            "蓝牙发现扫描时长 (查找所有设备)",
            listOf("过长会导致耗电量增加，一般没有持续扫描需求，默认10秒"),
            listOf(
                AccordionElevatedCardItemType("5秒", "", id = 5_000),
                AccordionElevatedCardItemType("10秒", "", id = 10_000),
                AccordionElevatedCardItemType("15秒", "默认值", id = 15_000),
                AccordionElevatedCardItemType("30秒", "", id = 30_000),
                AccordionElevatedCardItemType("1分钟", "", id = 60_000),

                AccordionElevatedCardItemType("一直扫描", "没有特殊请勿使用", id =  0),
            ),
            onSelected = {
                bConfig.bluetoothDiscoveryTimeout = if (it.id == 9999) 0L else it.id.toLong()
                Toaster.show("设置成功扫描时间： [" + it.name + "] ")
            }, onCustomSelected = { list, type, titleText, bodyText ->
                list.find { it.id == bConfig.bluetoothDiscoveryTimeout.toInt() } ?: list.first()
            })


    }

    /**
     * Draws the background-connection timeout card, then the proximity card, then the idle-exit
     * card, with spacers between them.
     */
    @Composable
    fun BmsBackgroundConnectionTimedout() {
        // Ids are minutes, so the 3-hour entry is 3 * 60 = 180. The entry for never timing out
        // saves Int.MAX_VALUE - 1.
        AccordionElevatedCard.show(
            "后台时最长连接时间",
            listOf("当助手切换到后台，超过这个时间就会断开连接(不再继续)"),
            listOf(
                AccordionElevatedCardItemType("10分钟", "", id = 10),
                AccordionElevatedCardItemType("30分钟", "", id = 30),
                AccordionElevatedCardItemType("1小时", "", id = 1 * 60),
                AccordionElevatedCardItemType("3小时", "", id = 3 * 60),
                AccordionElevatedCardItemType("8小时", "", id = 8 * 60),
                AccordionElevatedCardItemType("一直", "默认", id = Int.MAX_VALUE - 1),//default-value
            ),
            onSelected = {
                bConfig.bmsBackgroundConnectionTimedout = it.id
            }, onCustomSelected = { list, type, titleText, bodyText ->
                list.find { it.id == bConfig.bmsBackgroundConnectionTimedout } ?: list.first()
            })
        Spacer(modifier = Modifier.height(10.dp))
        // The proximity card is placed between the two timeout cards in this same column.
        nearBtElevatedCard()
        Spacer(modifier = Modifier.height(10.dp))
        // Idle-exit card. Ids are minutes, from 10 up to 60. The entry for never exiting saves
        // Int.MAX_VALUE - 1, and its description warns that a failed connection then needs a
        // manual restart.
        AccordionElevatedCard.show(
            "无动作自动退出",
            listOf("当助手没有连接电池或电池断开太久自动退出程序"),
            listOf(
                AccordionElevatedCardItemType("10分钟", "", id = 10),
                AccordionElevatedCardItemType("20分钟", "", id = 20),
                AccordionElevatedCardItemType("30分钟", "", id = 30),
                AccordionElevatedCardItemType("40分钟", "", id = 40),
                AccordionElevatedCardItemType("1小时", "", id = 60),
                AccordionElevatedCardItemType(
                    "不退出",
                    "如果连接不上设备，需要手动重启助手",
                    id = Int.MAX_VALUE - 1
                ),
            ),
            onSelected = {
                bConfig.automaticExitWithoutAction = it.id
            }, onCustomSelected = { list, type, titleText, bodyText ->
                list.find { it.id == bConfig.automaticExitWithoutAction } ?: list.first()
            })


        // Trailing gap after the last card in this group.
        Spacer(modifier = Modifier.height(10.dp))


    }


}
