/*
 * Holds fixed composable lambdas for a positioning screen: two text labels for row-based button
 * content, a white aircraft icon and a full-width city background image. Because each is a
 * top-level val, callers reuse the same lambda instance on every recomposition and never rebuild
 * it.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo.positioning

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.cytador.kkbms.assistant.R

/**
 * The RowScope receiver lets this lambda be passed wherever row-scoped content is expected, for
 * example as a button's content slot.
 */
internal val deleteRecordButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "删除记录")
}
/**
 * Padding is applied before size, so the 15dp icon sits inside 8dp of padding on every side, which
 * gives a 31dp by 31dp footprint.
 */
internal val aircraftIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_aircraft),
        contentDescription = "",
        modifier = Modifier.padding(8.dp)
            .size(15.dp),
        tint = Color(0xFFFFFFFF)
    )
}
internal val cityBackImage: @Composable () -> Unit = {
    Image(
        painter = painterResource(id = R.drawable.im_city_back),
        contentDescription = "",
        modifier = Modifier.fillMaxWidth()
    )
}
internal val startNavigationButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "开始导航")
}
