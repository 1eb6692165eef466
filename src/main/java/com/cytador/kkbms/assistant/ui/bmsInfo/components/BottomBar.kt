/*
 * Draws the white bottom navigation row of the BMS info screen, with one tappable column of icon
 * and label for each visible tab. Which tab is selected comes from the shared
 * strings.bottomBarSelectIconId. On every recomposition all items are cleared and the item whose
 * id matches is marked, so that shared value, not the remembered per-item flags, decides which
 * icon gets the filled drawable and blue tint. A tap is debounced for 150 ms through Shake, then
 * writes its id back to the shared value and closes the data config page if it is open. The
 * "changeRecording" tab stays hidden unless its id is already the selected one.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.R
import com.cytador.kkbms.assistant.ui.bmsInfo.BmsInfoStrings
import com.cytador.kkbms.assistant.util.Shake

// region 底部导航栏

@Composable
fun ShowBmsInfoBottomBar(strings: BmsInfoStrings = BmsInfoStrings()) {
    // 内部数据类
    data class BottomBarIconItem(
        val text: String,
        val id: String,
        val icon: Int,
        val iconFill: Int,
        val isSelected: MutableState<Boolean> = mutableStateOf(false),
        val isHide: MutableState<Boolean> = mutableStateOf(false),
    )

    // The navigation-bar inset is applied as bottom padding before the background, so the inset
    // strip is not painted white and the 70 dp height holds only the tabs. On a device with
    // gesture navigation and a bottom inset of, say, 24 dp, the bar sits 24 dp above the screen
    // edge.
    Row(
        modifier = Modifier
            .padding(
                bottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding(),
            )
            .background(Color(0xFFFFFFFF))
            .height(70.dp)
            .fillMaxWidth(1f),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 检查定位相关
        val shouldEnablePositionCheck = bConfig.isAllowPositioning && (strings.positioningHistoryList.isNotEmpty() || BmsInfoMainConfig.lastLocationHistory.isNotEmpty())

        // 创建底部导航项列表
        val bottomBarIconList = listOf(
            BottomBarIconItem(
                text = "电池信息",
                id = "bat_information",
                icon = R.drawable.material_symbols_light_webhook,
                iconFill = R.drawable.material_symbols_light_webhook_fill,
                isSelected = remember { mutableStateOf(false) }
            ),
            BottomBarIconItem(
                text = "电量信息",
                id = "foundation_information",
                icon = R.drawable.ri_supabase_line,
                iconFill = R.drawable.ri_supabase_line_fill,
                isSelected = remember { mutableStateOf(false) }
            ),
            BottomBarIconItem(
                text = "数据分析",
                id = "analytics",
                icon = R.drawable.graph_circle,
                iconFill = R.drawable.graph_circle_fill,
                isSelected = remember { mutableStateOf(false) }
            ),
            BottomBarIconItem(
                text = "充放记录",
                id = "changeRecording",
                icon = R.drawable.graph_circle,
                iconFill = R.drawable.graph_circle_fill,
                isSelected = remember { mutableStateOf(false) },
                isHide = remember { mutableStateOf(true) }
            ),
            BottomBarIconItem(
                text = "历史定位",
                id = "positioning",
                icon = R.drawable.tabler_gps,
                iconFill = R.drawable.tabler_gps_fill,
                isSelected = remember { mutableStateOf(shouldEnablePositionCheck) },
            )
        )

        // 处理选中状态
        val currentList = bottomBarIconList.toMutableList().apply {
            // 先重置所有选中状态
            forEach { it.isSelected.value = false }

            // 然后根据id设置选中状态
            filter { it.id == strings.bottomBarSelectIconId.value }.forEach { it.isSelected.value = true }
        }

        // 渲染导航按钮
        currentList.forEach { item ->
            // 跳过隐藏项，除非它是当前选中项
            if (!item.isHide.value || item.id == strings.bottomBarSelectIconId.value) {
                // 使用remember缓存MutableInteractionSource，防止重组时重复创建
                val interactionSource = remember { MutableInteractionSource() }

                // weight(1f) shares the row width evenly among the columns actually emitted. With
                // "changeRecording" hidden, four columns each take a quarter of the width. When
                // "changeRecording" is the selected id it is emitted too, and five columns each
                // take a fifth. The clickable uses a null indication, so a tap shows no ripple or
                // press highlight.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clickable(interactionSource = interactionSource, indication = null) {
                            // 防抖动
                            if (Shake.isset("bmsInfo::bottom::Bar::Toggle", 150L)) return@clickable

                            // 重置所有选中状态
                            currentList.forEach { it.isSelected.value = false }

                            // 设置当前项为选中
                            item.isSelected.value = true
                            // Writing the shared id is the step that survives recomposition,
                            // because the reset-and-match pass above rebuilds every isSelected
                            // from this value. The local flag changes just before it only cover
                            // the frame until that pass runs. When "changeRecording" is selected
                            // and another tab is tapped, the "changeRecording" tab disappears on
                            // the next recomposition because its id no longer matches.
                            strings.bottomBarSelectIconId.value = item.id

                            // 如果显示数据配置页面，则隐藏它
                            if (strings.showDataConfigPage.value) {
                                // Any tap closes the data config page, including a tap on the tab
                                // that is already selected. A new tab therefore never opens with
                                // the config page still covering it.
                                strings.showDataConfigPage.value = false
                            }
                        },
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // 渲染图标
                    Icon(
                        painter = painterResource(id = if (item.isSelected.value) item.iconFill else item.icon),
                        tint = if (item.isSelected.value) Color(0xFF659BE1) else Color(0xFFA5A5A5),
                        contentDescription = null,
                        modifier = Modifier.size(19.dp),
                    )

                    // 渲染文本
                    Text(
                        text = item.text,
                        color = if (item.isSelected.value) Color(0xFF659BE1) else Color(0xFFA5A5A5),
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier.padding(top = 5.dp),
                    )
                }
            }
        }
    }
}
// endregion
