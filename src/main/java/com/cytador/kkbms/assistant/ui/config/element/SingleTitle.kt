/*
 * Renders a bold 16sp title above or beside 10sp secondary description text, in several overloaded
 * forms. The plain-string overloads wrap their arguments in remembered MutableState and hand off
 * to the MutableState overloads. The list overloads stack one line per entry in a Column with 4dp
 * spacing. The markup overloads pass description text to MarkupDescription, which draws spans
 * written as {{word}} in a highlight color and, when one is tapped, runs the callback stored under
 * that word in tagCallBack.
 */
package com.cytador.kkbms.assistant.ui.config.element

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cytador.kkbms.assistant.ui.theme.ColorConfigPage

/**
 * 一个标题一段描述
 */
@Composable
fun SingleTitle(
    title: MutableState<String>,
    description: MutableState<String>,
    changeLine: Boolean = false,
    modifier: Modifier = Modifier
) {
    // When changeLine is true, the title and description are stacked inside their own full-width
    // Column, and the modifier is applied only there. Otherwise the two Texts are emitted straight
    // into the caller's layout scope, so a parent Row puts them side by side and a parent Column
    // stacks them.
    if (changeLine) {
        Column(
            modifier = modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ){
            Text(
                text = title.value,
                color = ColorConfigPage.textTitle,
                style = MaterialTheme.typography.titleMedium.copy(
                    fontSize = 16.sp, fontWeight = FontWeight.Bold
                )
            )
            Text(
                text = description.value,
                color = ColorConfigPage.textTitleSecondly,
                style = MaterialTheme.typography.labelMedium.copy(fontSize = 10.sp)
            )
        }
    }else{
        Text(
            text = title.value,
            color = ColorConfigPage.textTitle,
            style = MaterialTheme.typography.titleMedium.copy(
                fontSize = 16.sp, fontWeight = FontWeight.Bold
            )
        )
        Text(
            text = description.value,
            color = ColorConfigPage.textTitleSecondly,
            style = MaterialTheme.typography.labelMedium.copy(fontSize = 10.sp)
        )
    }
}

/**
 * 一个标题一段描述
 */
@Composable
fun SingleTitle(
    title: String,
    description: String,
    changeLine: Boolean = false
) {
    // remember is keyed on the arguments, so a different title or description replaces the state
    // and is shown.
    SingleTitle(
        title = remember(title) { mutableStateOf(title) },
        description = remember(description) { mutableStateOf(description) },
        changeLine = changeLine
    )
}

/**
 * 一个标题可以多段描述
 */
@Composable
fun SingleTitle(
    title: String,
    description: List<String>,
    modifier: Modifier? = null
) {
    // A null modifier falls back to fillMaxWidth. A supplied modifier replaces that default
    // entirely, so a caller who still wants full width has to include it.
    Column(
        modifier = modifier ?: Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = title,
            color = ColorConfigPage.textTitle,
            style = MaterialTheme.typography.titleMedium.copy(
                fontSize = 16.sp, fontWeight = FontWeight.Bold
            )
        )
        // Each string becomes its own Text line, so an empty list shows only the title.
        description.forEach {
            Text(
                text = it,
                color = ColorConfigPage.textTitleSecondly,
                style = MaterialTheme.typography.labelMedium.copy(fontSize = 10.sp)
            )
        }
    }
}

/**
 * Same layout as the list overload, except each description line is parsed by MarkupDescription,
 * so {{...}} spans in any line are highlighted and clickable.
 */
@Composable
fun SingleTitle(
    title: String,
    description: List<String>,
    modifier: Modifier? = null,
    color: Color = Color(0xFF336A98), // 设置高亮文本的颜色
    tagCallBack: Map<String, () -> Unit>
) {
    Column(
        modifier = modifier ?: Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = title,
            color = ColorConfigPage.textTitle,
            style = MaterialTheme.typography.titleMedium.copy(
                fontSize = 16.sp, fontWeight = FontWeight.Bold
            )
        )
        description.forEach {
            MarkupDescription(
                text = it,
                color = color,
                tagCallBack = tagCallBack
            )
        }
    }
}

@Composable
fun SingleTitle(
    title: String?,
    description: @Composable () -> Unit,
    changeLine: Boolean = false
) {
    // A null title draws no title Text at all. The description lambda is invoked either inside the
    // Column or directly in the caller's scope, following the same changeLine rule as the first
    // overload.
    if (changeLine) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            title?.let {
                Text(
                    text = it,
                    color = ColorConfigPage.textTitle,
                    style = MaterialTheme.typography.titleMedium.copy(
                        fontSize = 16.sp, fontWeight = FontWeight.Bold
                    )
                )
            }
            description()
        }
    } else {
        title?.let {
            Text(
                text = it,
                color = ColorConfigPage.textTitle,
                style = MaterialTheme.typography.titleMedium.copy(
                    fontSize = 16.sp, fontWeight = FontWeight.Bold
                )
            )
        }
        description()
    }
}

/**
 * Wraps the strings in keyed, remembered state and delegates to the MutableState markup overload
 * below, passing color and tagCallBack through.
 */
@Composable
fun SingleTitle(
    title: String,
    description: String,
    changeLine: Boolean = false,
    color: Color = Color(0xFF336A98), // 设置高亮文本的颜色
    tagCallBack: Map<String, () -> Unit>
) {
    // As above, remember is keyed on the arguments, so a different title or description is shown.
    SingleTitle(
        title = remember(title) { mutableStateOf(title) },
        description = remember(description) { mutableStateOf(description) },
        changeLine = changeLine,
        color = color,
        tagCallBack = tagCallBack
    )
}

@Composable
fun SingleTitle(
    title: MutableState<String>,
    description: MutableState<String>,
    changeLine: Boolean = false,
    color: Color = Color(0xFF336A98), // 设置高亮文本的颜色
    modifier: Modifier = Modifier,
    tagCallBack: Map<String, () -> Unit>
) {
    // Only this branch parses markup. With changeLine false, the description is drawn as plain
    // Text, so {{ }} markers show literally and tagCallBack is not consulted.
    if (changeLine) {
        Column(
            modifier = modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ){
            Text(
                text = title.value,
                color = ColorConfigPage.textTitle,
                style = MaterialTheme.typography.titleMedium.copy(
                    fontSize = 16.sp, fontWeight = FontWeight.Bold
                )
            )
            MarkupDescription(
                text = description.value,
                color = color,
                tagCallBack = tagCallBack
            )
        }
    } else {
        Text(
            text = title.value,
            color = ColorConfigPage.textTitle,
            style = MaterialTheme.typography.titleMedium.copy(
                fontSize = 16.sp, fontWeight = FontWeight.Bold
            )
        )
        Text(
            text = description.value,
            color = ColorConfigPage.textTitleSecondly,
            style = MaterialTheme.typography.labelMedium.copy(fontSize = 10.sp)
        )
    }
}

@Composable
fun MarkupDescription(
    text: String,
    color: Color = Color(0xFF336A98), // 设置高亮文本的颜色
    tagCallBack: Map<String, () -> Unit>
) {
    // The parsed parts are laid out left to right in one Row, each part as a separate Text.
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // 按 {{ 和 }} 分割字符串，保留分隔符
        val parts = text.split("(?=\\{\\{)|(?<=\\}\\})".toRegex())

        // Example: "Tap {{help}} now" splits before "{{" and after "}}" into "Tap ", "{{help}}"
        // and " now". An unclosed marker such as "a {{b" yields "a " and "{{b"; the second part
        // fails the endsWith check and is drawn as plain text with its braces showing.
        parts.forEach { part ->
            if (part.startsWith("{{") && part.endsWith("}}")) {
                // 提取需要高亮的文本（去掉 {{ 和 }}）
                val highlightedText = part.substring(2, part.length - 2)
                // The inner text is both what is displayed and the key used to find the callback.
                // For "{{help}}" the span shows "help" and looks up tagCallBack["help"].
                Text(
                    modifier = Modifier.clickable {
                        // If the map has no entry for that exact text, the tap does nothing.
                        tagCallBack[highlightedText]?.invoke()
                    },
                    text = highlightedText,
                    color = color,
                    style = MaterialTheme.typography.labelMedium.copy(
                        fontSize = 10.sp
                    )
                )
            } else {
                // Text outside markers uses the same secondary color and size as non-markup
                // descriptions, so only the highlighted spans differ in color.
                Text(
                    text = part,
                    color = ColorConfigPage.textTitleSecondly,
                    style = MaterialTheme.typography.labelMedium.copy(
                        fontSize = 10.sp
                    )
                )
            }
        }
    }

}
