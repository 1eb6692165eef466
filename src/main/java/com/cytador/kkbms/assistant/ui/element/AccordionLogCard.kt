package com.cytador.kkbms.assistant.ui.element

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cytador.kkbms.assistant.ui.theme.ColorConfigPage

/** One log entry of the log viewer: a card showing level, time and title, opening to the full text. */
object AccordionLogCard {
    @Composable
    fun show(errorInfo: LogCatItem) {
        ElevatedCard(
            modifier = Modifier
                .fillMaxWidth()
                .border(width = 1.dp, color = Color(0xFFD4E4F9), shape = RoundedCornerShape(16.dp)),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.elevatedCardColors(containerColor = Color.White, contentColor = Color(0xFF929292)),
            elevation = CardDefaults.elevatedCardElevation(defaultElevation = 0.dp)
        ) {
            AccordionLogCardContent(errorInfo, errorInfo.content.lines(), {}).run { invoke() }
        }
    }
}

/** Header of a log card: level and time, the title, and the first line of the text. */
@Composable
internal fun AccordionContent(logCatItem: LogCatItem, contentList: List<String>) {
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
        Row {
            Text(
                text = logCatItem.level,
                color = if (logCatItem.level == "ERROR") Color(0xFFF34E1E) else ColorConfigPage.textFocus,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.width(10.dp))
            Text(text = logCatItem.time, color = ColorConfigPage.textTitleSecondly, fontSize = 11.sp)
        }
        Text(
            text = logCatItem.title,
            color = ColorConfigPage.textTitle,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Text(
            text = contentList.firstOrNull().orEmpty(),
            color = ColorConfigPage.textTitleSecondly,
            fontSize = 11.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/** Opened part of a log card: every line of the text (selectable), then tailContent. */
@Composable
internal fun AccordionTail(tailContent: @Composable () -> Unit, log: List<String>) {
    HorizontalDivider(thickness = 1.dp, color = Color(0xFFD4E4F9))
    SelectionContainer(modifier = Modifier.padding(16.dp)) {
        Text(text = log.joinToString("\n"), color = ColorConfigPage.textTitle, fontSize = 11.sp)
    }
    tailContent()
}
