/*
 * Renders the positioning sub-page as a segmented selector over two views: a white rounded card
 * with location details, or a history list. The selected index lives in
 * strings.bottomPositioningSelectId, so tapping an option updates that state and recomposition
 * takes the other branch. The list state is remembered here, above the branch, and passed to the
 * history view, so its scroll position is kept while the page stays composed.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo.positioning

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.cytador.kkbms.assistant.ui.bmsInfo.BmsInfoStrings
import com.cytador.kkbms.assistant.ui.config.element.SingleChoiceSegmentedButton
import com.cytador.kkbms.assistant.util.Shake

/**
 * Key removed from Shake each time the history branch is composed.
 */
const val ID_KEY_USER_SELECT_ITEM = "UserSelected::positioningHistorySelected"

@Composable
fun ShowPositioningSubPage(
    strings: BmsInfoStrings = BmsInfoStrings()
) {
    // 在 Composable 中记住 LazyListState 实例
    val state = rememberLazyListState()
    // Full-width clip with 20dp rounded corners, applied only to the details card's Surface.
    val clipModifier = Modifier
        .fillMaxWidth()
        .clip(shape = RoundedCornerShape(20.dp))

    // Fills the available space and is shifted 5dp upward, with children stacked from the top and
    // centred horizontally.
    Column(
        modifier = Modifier
            .fillMaxHeight(1f)
            .offset(y = (-5).dp)
            .fillMaxWidth(1f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // 顶部选择器
        SingleChoiceSegmentedButton(
            options = listOf("定位详情", "历史记录"),
            selectedIndex = strings.bottomPositioningSelectId
        )
        Spacer(modifier = Modifier.height(20.dp))

        // Index 0 matches the first option and shows details, while any other value, such as 1 for
        // the second option, shows history.
        if (strings.bottomPositioningSelectId.value == 0) {
            // 定位详情
            Surface(
                color = Color.White,
                modifier = clipModifier
            ) {
                ShowPositioningSubPageElement.realLocationCard(strings)
            }
            Spacer(modifier = Modifier.height(20.dp))
        } else {
            // 历史记录
            ShowPositioningSubPageElement.showHistoryControl(strings, state)
            // Runs directly in composition, so it repeats on every recomposition of this branch.
            Shake.remove(ID_KEY_USER_SELECT_ITEM)
        }
    }
}
