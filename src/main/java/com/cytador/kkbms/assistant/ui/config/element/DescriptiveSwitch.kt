/*
 * Compose settings-page cards, each an icon, a title and description, and a trailing control.
 * DescriptiveSwitch draws a section header, then stacks one checkbox card per entry of a snapshot
 * list inside a column whose height is computed from the list size. The checkbox card keeps its
 * checked state in the item's own isSelected holder, writing the new value there before either
 * callback runs. The second DescriptiveSwitchItem overload takes a DescriptiveBtnItem and draws a
 * navigation card: the whole card is tappable and a trailing arrow replaces the checkbox.
 */
package com.cytador.kkbms.assistant.ui.config.element

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cytador.kkbms.assistant.R
import com.cytador.kkbms.assistant.ui.config.ConfigPageStrings
import com.cytador.kkbms.assistant.ui.config.DescriptiveSwitchMainItem
import com.cytador.kkbms.assistant.ui.theme.ColorConfigPage
import com.cytador.kkbms.assistant.ui.theme.colorBatteryStatusTableIconTitle

/**
 * Draws one checkbox card. clickMain is attached only to the text column, so tapping the title
 * never toggles the checkbox, and toggling never fires clickMain.
 */
@Composable
fun DescriptiveSwitchItem(
    strings: ConfigPageStrings?,
    switch: DescriptiveSwitchItem,
    clickMain: ((DescriptiveSwitchItem) -> Unit)? = null,
    callback: ((Boolean, DescriptiveSwitchItem) -> Unit)? = null
) {
    val item = switch
    Surface(
        modifier = Modifier
            .padding(top = 3.dp)
            .fillMaxWidth()
            .height(60.dp), // fillMaxHeight 대신 명확한 높이 지정
        shape = RoundedCornerShape(16.dp),
        color = Color.White,
        border = BorderStroke(1.dp, ColorConfigPage.borderForCard),
    ) {
        Row(
            modifier = Modifier.padding(start = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            val iconRes = item.iconID

            Icon(
                painter = painterResource(iconRes),
                contentDescription = null,
                modifier = Modifier.size(15.dp),
                tint = colorBatteryStatusTableIconTitle,
            )

            // 텍스트를 감싸는 Modifier에는 clickable만 붙입니다.
            val textModifier = if (clickMain != null) {
                // In a Row, unweighted children are measured first, so this column takes 85% of
                // the width left after the icon and spacing. The weighted checkbox box then
                // receives whatever remains.
                Modifier.fillMaxWidth(0.85f).clickable { clickMain(item) }
            } else {
                Modifier.fillMaxWidth(0.85f)
            }

            Column (
                modifier = textModifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = item.title,
                    color = ColorConfigPage.textTitle,
                    style = MaterialTheme.typography.titleMedium.copy(
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                )

                Text(
                    text = item.description,
                    color = ColorConfigPage.textTitleSecondly,
                    style = MaterialTheme.typography.labelMedium.copy(fontSize = 10.sp)
                )
            }

            // 체크박스를 감싸는 Box에는 보통 clickable을 붙이지 않거나
            // 자체적인 클릭 이벤트가 필요 없다면 Modifier.fillMaxHeight()만 유지합니다.
            Box(
                modifier = Modifier
                    .padding(end = 8.dp)
                    .fillMaxHeight() // Row의 높이(60.dp)에 맞춤
                    .weight(1f), // Row 내에서 공간 배분
                contentAlignment = Alignment.CenterEnd,
            ) {
                // A null holder reads as unchecked. Because the safe-call assignment below is
                // skipped in that case, the box stays unchecked while both callbacks still receive
                // the requested value.
                val isSelected = item.isSelected?.value ?: false
                // The new value is stored on the item first, then item.onClick runs, then the
                // callback parameter. Both callbacks therefore see the updated state.
                Checkbox(
                    checked = isSelected,
                    onCheckedChange = {
                        item.isSelected?.value = it
                        item.onClick?.invoke(it, item)
                        callback?.invoke(it, item)
                    },
                    enabled = item.isDisable?.value ?: true,
                    colors = CheckboxDefaults.colors(
                        checkedColor = ColorConfigPage.textFocus,   // 체크 됐을 때 배경
                        uncheckedColor = ColorConfigPage.textTitleSecondly, // 체크 안 됐을 때 테두리
                        checkmarkColor = Color.White                // 체크 모양
                    ),
                )
            }
        }
    }
}
/**
 * title, description and valueList default to the item's fields, so a caller can override any one
 * of them without building a new DescriptiveSwitchMainItem.
 */
@Composable
fun DescriptiveSwitch(
    strings: ConfigPageStrings,
    item: DescriptiveSwitchMainItem,
    title: String = item.title,
    description: String = item.description,
    valueList: SnapshotStateList<DescriptiveSwitchItem> = item.valueList,
) {
    // The outer box paints a fixed light grey behind the section. The inner column then paints
    // ColorConfigPage.blank over it.
    Box(
        modifier = Modifier
            .fillMaxWidth() // 가로 꽉 채움
            .padding(top = 10.dp)
            .background(Color(0xFFF1F3F9)),
        contentAlignment = Alignment.TopStart
    ) {
        Column (
            modifier = Modifier
                .fillMaxHeight()
                .fillMaxWidth()
                .background(ColorConfigPage.blank),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ){
            Text(
                text = title,
                color = ColorConfigPage.textTitle,
                style = MaterialTheme.typography.titleMedium.copy(
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold
                ))
            Text(
                text = description,
                color = ColorConfigPage.textTitleSecondly,
                style = MaterialTheme.typography.labelMedium.copy(
                    fontSize = 10.sp
                ))
            // Each card takes 60dp plus 3dp top padding, and 8dp is budgeted for the spacing after
            // it, giving 71dp per entry plus a 26dp margin. With 3 entries the height is 71*3+26 =
            // 239dp. valueList is snapshot state, so adding or removing entries recomposes with a
            // new height.
            Column(
                modifier = Modifier.padding(top = 10.dp)
                    .height((60 + 3 + 8).times(valueList.size).plus(26).dp)
                    .fillMaxWidth()
                    .background(ColorConfigPage.blank),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Cards are built with no clickMain and a no-op callback. A toggle therefore only
                // reaches item.isSelected and item.onClick.
                valueList.forEach { it ->
                    DescriptiveSwitchItem(
                        strings,
                        it,
                        null,
                        { i, itemValue -> }
                    ) }
            }
        }

    }
}
/**
 * This overload is chosen by parameter type. It takes a DescriptiveBtnItem, has no checkbox, and
 * acts as a tappable row that leads somewhere.
 */
@Composable
fun DescriptiveSwitchItem(
    item: DescriptiveBtnItem,
    clickMain: ((DescriptiveBtnItem) -> Unit)? = null
) {
    Surface(
        modifier = Modifier
            .padding(top = 3.dp)
            .fillMaxWidth()
            .height(60.dp)
            .then(
                if (clickMain != null) {
                    // With clickMain set, the whole surface is clickable, including the icon and
                    // the trailing arrow. Without it the card is inert, since Modifier alone adds
                    // nothing.
                    Modifier.clickable { clickMain.invoke(item) }
                } else {
                    Modifier
                }
            ), // fillMaxHeight 대신 명확한 높이 지정
        shape = RoundedCornerShape(16.dp),
        color = Color.White,
        border = BorderStroke(1.dp, ColorConfigPage.borderForCard),
    ) {
        Row(
            modifier = Modifier.padding(start = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Image draws the drawable untinted, unlike the tinted Icon used in the checkbox card.
            Image(
                painter = painterResource(item.iconId),
                contentDescription = null,
                modifier = Modifier.size(15.dp)
            )

            Column (
                modifier = Modifier.fillMaxWidth(0.85f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = item.title,
                    color = ColorConfigPage.textTitle,
                    style = MaterialTheme.typography.titleMedium.copy(
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                )

                // The secondary line is drawn only when popup is non-null. An empty string still
                // produces a Text that takes up vertical space.
                item.popup?.let {
                    Text(
                        text = item.popup,
                        color = ColorConfigPage.textTitleSecondly,
                        style = MaterialTheme.typography.labelMedium.copy(fontSize = 10.sp)
                    )
                }
            }

            // weight(1f) gives this box the remaining row width, and CenterEnd pins the arrow to
            // the right edge at the vertical centre of the 60dp card.
            Box(
                modifier = Modifier
                    .padding(end = 8.dp)
                    .fillMaxHeight() // Row의 높이(60.dp)에 맞춤
                    .weight(1f), // Row 내에서 공간 배분
                contentAlignment = Alignment.CenterEnd,
            ) {
                // The arrow is decorative, so contentDescription is null and accessibility
                // services skip it.
                Icon(
                    painter = painterResource(R.drawable.ic_next),
                    contentDescription = null,
                    modifier = Modifier.size(15.dp),
                    tint = colorBatteryStatusTableIconTitle,
                )
            }
        }
    }
}
