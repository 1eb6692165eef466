package com.cytador.kkbms.assistant.ui.element

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The items two to a row, each a tile with its icon, title and value. */
@Composable
fun TwoPointDataCard(itemList: List<TwoPointDataCardItem>) = TwoPointDataCardRows(itemList, RoundedCornerShape(8.dp))

/** As TwoPointDataCard, with each icon on a round badge. */
@Composable
fun TwoPointDataCardCircle(itemList: List<TwoPointDataCardItem>) = TwoPointDataCardRows(itemList, CircleShape)

@Composable
private fun TwoPointDataCardRows(itemList: List<TwoPointDataCardItem>, iconShape: Shape) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        itemList.chunked(2).forEach { pair ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                pair.forEach { item ->
                    Row(
                        modifier = Modifier
                            .weight(1f)
                            .background(Color.White, RoundedCornerShape(16.dp))
                            .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(
                            modifier = Modifier
                                .size(32.dp)
                                .background(item.bgColor?.value ?: Color(0xFF071D1B), iconShape),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                painter = painterResource(item.iconId.value),
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = item.iconColor?.value ?: Color.White
                            )
                        }
                        Spacer(Modifier.width(10.dp))
                        Column {
                            Text(text = item.title.value, color = Color(0xFF999999), fontSize = 11.sp, maxLines = 1)
                            Text(
                                text = item.dataText.value,
                                color = Color.Black,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }
                if (pair.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}
