/*
 * Draws one tappable card for a bound drive, built from a single
 * DriveBindIndexHelper.OpenDriveBind, and keeps that card's selected flag in step with the shared
 * mHomeStrings.userSelectedDeviceCard collection. Long and short presses flip the flag, add or
 * remove the MAC address, and a border follows the flag. The card shows a title, a MAC line that
 * can be masked, a signal line, three stat tiles and an open button. The button hands the MAC,
 * serial and RSSI to BmsInfoMainConfig.openDeviceBmsWork. The composable emits spacers before and
 * after the card, so the caller's layout sees three siblings.
 */
package com.cytador.kkbms.assistant.ui.driverSelect.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cytador.kkbms.assistant.BConfig
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.R
import com.cytador.kkbms.assistant.ui.driverSelect.mHomeStrings
import com.cytador.kkbms.assistant.ui.theme.ColorConfigPage
import com.cytador.kkbms.assistant.util.BmsStore.DriveBindIndexHelper
import com.cytador.kkbms.assistant.util.formatElapsedTimeMs

@Composable
fun selectedBtCard(
    selectedBtCard: DriveBindIndexHelper.OpenDriveBind
) {
    // This 8dp gap and the 15dp one after the card are emitted as siblings of the Box, so the
    // parent Column or list spaces them, not the card itself.
    Spacer(modifier = Modifier.height(8.dp))

    // Remembered so the same interaction source survives recomposition. With indication set to
    // null below, presses give no visual ripple.
    val interactionSource = remember { MutableInteractionSource() }
    val cardModifier = Modifier
        .fillMaxWidth()
        .defaultMinSize(minWidth = 200.dp, minHeight = 190.dp)
        .height(210.dp)
    // The order of the modifiers matters: the click area comes first, then the white rounded fill,
    // then the border, which is added only while the card reads as selected. The border is
    // recomputed from selected.value each time this composes.
    val fontModifier = cardModifier
        .combinedClickable (
            interactionSource = interactionSource,
            indication = null, // 禁用波纹效果
            onClick = {
                // 短按仅在已有选中设备时切换选择状态
                if(mHomeStrings.userSelectedDeviceCard.isEmpty()) {
                    // A short press does nothing until some card is already in the shared
                    // selection, so the first selection has to come from a long press. After that,
                    // taps toggle cards.
                    return@combinedClickable
                }
                selectedBtCard.selected.value = !selectedBtCard.selected.value
                if(selectedBtCard.selected.value) {
                    // The collection mirrors the flag. Becoming selected adds this card's MAC, and
                    // becoming deselected removes it.
                    mHomeStrings.userSelectedDeviceCard.add(selectedBtCard.macAddress)
                } else {
                    mHomeStrings.userSelectedDeviceCard.remove(selectedBtCard.macAddress)
                }
            },
            onLongClick = {
                // 长按始终切换选择状态
                if(mHomeStrings.userSelectedDeviceCard.isEmpty()) {

                }

                selectedBtCard.selected.value = !selectedBtCard.selected.value
                if(selectedBtCard.selected.value) {
                    // The long press toggles and updates the shared collection exactly like the
                    // short press, but whether or not the collection is empty.
                    mHomeStrings.userSelectedDeviceCard.add(selectedBtCard.macAddress)
                } else {
                    mHomeStrings.userSelectedDeviceCard.remove(selectedBtCard.macAddress)
                }

            }
        )
        .background(Color.White, RoundedCornerShape(32.dp))
        .then(
            // 根据选择状态显示高亮边框
            if(selectedBtCard.selected.value)
                Modifier.border(3.dp, ColorConfigPage.textFocus, RoundedCornerShape(32.dp))
            else Modifier
        )

    // The Box stacks its children: the faint image is declared first, so it is drawn underneath
    // the text Column.
    Box(
        modifier = fontModifier,
        contentAlignment = Alignment.TopStart
    ) {
        // Decorative watermark pinned to the top-right corner at 13% opacity. The negative x
        // offset pulls it 30dp back inside the card.
        Image(
            painter = painterResource(id = R.drawable.ic_collection2),
            contentDescription = null,
            modifier = Modifier
                .height(100.dp)
                .align(Alignment.TopEnd)   // 对齐到右上角
                .offset(x = (-30).dp, y = 20.dp)  // 调整偏移量：向左30dp，向下20dp
                .alpha(0.13f),
            contentScale = ContentScale.FillHeight
            // 调整内容缩放以确保图片正确展示
        )

        Column(
            modifier = Modifier.fillMaxWidth()
                .padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // 信息显示区域
            Text(
                text = selectedBtCard.nameOrder,
                modifier = Modifier.fillMaxWidth(),
                color = Color(0xFF2F2F2F).copy(alpha = 0.9f),
                style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold)
            )

            // MAC row: icon, gap, then the display string built below.
            Row(
                modifier = Modifier.fillMaxWidth()
                    .padding(top = 10.dp, bottom = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                val painterIcNdc = painterResource(R.drawable.ic_mac)
                Icon(
                    painter = painterIcNdc,
                    contentDescription = null,
                    modifier = Modifier
                        .size(20.dp),
                    tint = Color(0xFF2F2F2F)
                )
                Spacer(modifier = Modifier.width(8.dp))
                // In privacy mode a non-empty _DEBUG_SW_MAC is shown as is. Otherwise the regex
                // keeps only the last five characters, so "AA:BB:CC:DD:EE:FF" becomes
                // "XX:XX:XX:EE:FF". A string shorter than six characters does not match and is
                // shown unchanged.
                val macDisplay = selectedBtCard.macAddress.let { mac ->
                    if (BConfig.isPrivacyMode) {
                        BConfig._debug._DEBUG_SW_MAC.ifEmpty {
                            // 默认隐藏方式：将前缀部分替换为 "XX:XX:XX"
                            mac.replace(Regex(".+?(.{5})$"), "XX:XX:XX:$1")
                        }
                    } else {
                        mac
                    }
                }

                // RS485-based devices show both the BLE name and the address. Other devices show
                // only macDisplay.
                val displayDeviceName = if (selectedBtCard.isDeviceBasedRS485) {
                    // 隐私模式下以 BLE 名称为主，附带脱敏后的 MAC 尾段
                    when (BConfig.isPrivacyMode) {
                        // Stripping every "XX:" leaves just the tail, so the masked example gives
                        // "name  ( EE:FF )" with the name first.
                        true -> "${selectedBtCard.bleName}  ( ${macDisplay.replace("XX:", "")} )"
                        // Outside privacy mode the full MAC leads and the BLE name is in brackets,
                        // for example "AA:BB:CC:DD:EE:FF ( name )".
                        false -> "${macDisplay} ( ${selectedBtCard.bleName} )"
                    }
                } else {
                    macDisplay
                }

                Text(
                    text = displayDeviceName,
                    color = Color(0xFF9F9F9F),
                    style = MaterialTheme.typography.labelMedium
                )
            }

            // 第三行：左右排布的图标和文本
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 左使用一个DB 图标标识 信号强度 右边 文字 控制浮动
                val painterIcDb = painterResource(R.drawable.ic_signal2)
                Icon(
                    painter = painterIcDb,
                    contentDescription = null,
                    modifier = Modifier
                        .size(20.dp),
                    tint = Color(0xFF2F2F2F)
                )
                Spacer(modifier = Modifier.width(8.dp))
                // The branches are tested in order, so the order matters. Values of 100 or more
                // are out of range. Exactly 0 is unknown, and it must be tested before the -50
                // check, since 0 >= -50 would otherwise read as very strong. Then -60 gives good,
                // -80 gives fair, and -90 falls through to far.
                val signalQualityText = when {
                    selectedBtCard.rssi >= 100 -> "不在范围内"
                    selectedBtCard.rssi == 0 -> "未知"
                    selectedBtCard.rssi >= -50 -> "很强"
                    selectedBtCard.rssi >= -70 -> "良好"
                    selectedBtCard.rssi >= -85 -> "一般"
                    else -> "较远"
                }
                // 强度描述，这里使用一个浮动变量来显示
                if(selectedBtCard.rssi < 1000) {
                    Text(
                        text = "${if (selectedBtCard.rssiBindUI.value.isEmpty()) "0" else selectedBtCard.rssiBindUI.value} DB ",
                        color = Color(0xFF6689C6),
                        style = MaterialTheme.typography.labelMedium
                    )
                }

                Spacer(modifier = Modifier.width(3.dp))
                // The quality word is followed, in brackets, by the result of formatElapsedTimeMs
                // applied to the last RSSI update time and mHomeStrings.timestamp.
                Text(
                    text = "$signalQualityText (" + formatElapsedTimeMs(selectedBtCard.lastRssiUpdateTime, mHomeStrings.timestamp.value) + ")",
                    color = Color(0xFF6689C6),
                    style = MaterialTheme.typography.labelMedium
                )
            }
            // Row of three 50dp stat tiles followed by the open button. The row aligns children to
            // the top unless a child sets its own alignment.
            Row(
                modifier = Modifier.fillMaxWidth()
                    .padding(top = 15.dp, bottom = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Shared look for the voltage tile: a 15dp trailing gap, a fixed 50x50dp size and
                // a blue-grey rounded fill.
                val cardModifierItem = Modifier
                    .padding(end = 15.dp)
                    .width(50.dp)
                    .height(50.dp)
                    .background(Color(0xFFBAC8E0), RoundedCornerShape(13.dp))
                // 定义卡片
                Box(
                    modifier = cardModifierItem,
                    contentAlignment = Alignment.Center,
                ) {
                    // For XiaoHa drives the global rated voltage from BConfig replaces the
                    // per-device value.
                    Text(
                        text = if (selectedBtCard.isXiaoHaDrive) BConfig.xiaoHaRatedVoltage.toString() else selectedBtCard.voltage.toString(),
                        color = Color.White,
                        style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold)
                    )

                    // The Box centres both texts, so the caption starts on the number. Shifting it
                    // 36dp down, more than half the 50dp tile (25dp), places it just below the
                    // tile.
                    Text(
                        text = "额定电压",
                        color = Color(0xFF9F9F9F),
                        fontSize = 9.sp,
                        modifier = Modifier.absoluteOffset(y = 36.dp)
                    )
                }
                Box(
                    modifier = Modifier
                        .padding(end = 15.dp)
                        .width(50.dp)
                        .height(50.dp)
                        .background(Color(0xFFBAC8E0), RoundedCornerShape(13.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    // For XiaoHa drives the global rated capacity is shown, truncated to a whole
                    // number by toInt.
                    Text(
                        text = if (selectedBtCard.isXiaoHaDrive) BConfig.xiaoHaRatedCapacity.toInt().toString() else selectedBtCard.capacity.toString(),
                        color = Color.White,
                        style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold)
                    )

                    Text(
                        text = "额定容量",
                        color = Color(0xFF9F9F9F),
                        fontSize = 9.sp,
                        modifier = Modifier.absoluteOffset(y = 36.dp)
                    )
                }
                // Unlike the first two tiles, this one centres itself vertically in the row and
                // leaves a wider 25dp gap before the button.
                Box(
                    modifier = Modifier
                        .padding(end = 25.dp)
                        .width(50.dp)
                        .height(50.dp)
                        .align(Alignment.CenterVertically)
                        .background(Color(0xFFBAC8E0), RoundedCornerShape(13.dp))
                    .clickable(enabled = true,
                        onClick = {
                        }),
                    contentAlignment = Alignment.Center,
                ) {
                    // Shows the soc value as plain text with no unit.
                    Text(
                        text = selectedBtCard.soc.toString(),
                        color = Color.White,
                        style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold)
                    )

                    Text(
                        text = "设备电量",
                        color = Color(0xFF9F9F9F),
                        fontSize = 9.sp,
                        modifier = Modifier.absoluteOffset(y = 36.dp)
                    )
                }

                // A null deviceSN is passed on as an empty string. The MAC and the raw rssi, not
                // the display strings, are what openDeviceBmsWork receives.
                Button(
                    onClick = {
                        BmsInfoMainConfig.openDeviceBmsWork(selectedBtCard.macAddress, selectedBtCard.deviceSN ?: "", selectedBtCard.rssi)
                    },
                    modifier = Modifier
                        .width(110.dp)
                        .height(39.dp)
                        .offset(y = 5.dp),
                    shape = RoundedCornerShape(13.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF000000),
                        contentColor = Color.White
                    )
                ) {
                    Text("打开")
                }
            }
        }
    }
    Spacer(modifier = Modifier.height(15.dp))

}
