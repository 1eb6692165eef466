/*
 * Builds the configuration page's text-entry rows in Jetpack Compose: a bold title, a description
 * shown as plain text or through MarkupDescription with link callbacks, and a white rounded card
 * holding a borderless TextField. The two SingleInput overloads differ in who owns the text. The
 * MutableState one can keep its own remembered copy and write each edit back into the caller's
 * state. The String one is fully hoisted and only forwards each edit to onValueChange.
 * SurfaceInput is the card and field alone, and all three share the same field styling,
 * placeholder row and password masking.
 */
package com.cytador.kkbms.assistant.ui.config.element

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardDoubleArrowLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cytador.kkbms.assistant.ui.config.ConfigPageStrings
import com.cytador.kkbms.assistant.ui.theme.ColorConfigPage
import com.cytador.kkbms.assistant.ui.theme.colorTextMain
import com.cytador.kkbms.assistant.ui.theme.colorTextSecondaryVariant

/**
 * Takes the text as MutableState holders. With isOlateInputValue true, the field shows a
 * remembered copy of input, and each edit is written to that copy and to input before
 * onValueChange runs. With it false, the field shows input.value and never writes it, so typing
 * only appears if the caller updates input inside onValueChange.
 */
@Composable
fun SingleInput(
    modifier: Modifier = Modifier,
    strings: ConfigPageStrings? = null,
    title: String,
    description: String,
    placeholder: MutableState<String> = mutableStateOf(""),
    input: MutableState<String> = mutableStateOf(""),
    isPassword: Boolean = false,
    selectable: Boolean = false,
    height: Dp = 43.dp,
    singleLine: Boolean = true,
    links: Map<String, () -> Unit> = emptyMap(),
    isOlateInputValue: Boolean = true, //为true时隔离输入以外的内容
    onValueChange: ((String) -> Unit)? = null
) {
    // Snapshot taken once, on first composition; remember has no key, so a later change to
    // placeholder.value is not shown by this row.
    val placeholders = remember { mutableStateOf(placeholder.value) }
    // Local copy that starts from input.value at first composition and afterwards changes only
    // through edits typed here. While isOlateInputValue is true, a value put into input from
    // outside is not shown.
    val inputes = remember { mutableStateOf(input.value) }
    
    // Fills all available height and width and keeps title, description and card 4dp apart.
    Column(
        modifier = modifier
            .fillMaxHeight()
            .fillMaxWidth(1f)
            .background(ColorConfigPage.blank),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Title is fixed at 16sp bold, overriding the theme's titleMedium size and weight.
        Text(
            text = title,
            color = ColorConfigPage.textTitle,  // 使用非对比分区的标题颜色
            style = MaterialTheme.typography.titleMedium.copy(
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            ),
        )

        // When selectable is true the description always goes through MarkupDescription inside
        // SelectionContainer, even if links is empty, so the user can select its text.
        if (selectable) {
            SelectionContainer {
                MarkupDescription(
                    text = description,
                    tagCallBack = links
                )
            }
        } else {
            // 根据是否有links参数决定使用哪个富文本组件
            if (links.isEmpty()) {
                // With no link callbacks, the description is drawn as plain 10sp text and
                // MarkupDescription is not used.
                Text(
                    text = description,
                    color = ColorConfigPage.textTitleSecondly,  // 使用非对比分区的正文颜色
                    style = MaterialTheme.typography.labelMedium.copy(
                        fontSize = 10.sp,
                    )
                )
            } else {
                MarkupDescription(
                    text = description,
                    tagCallBack = links
                )
            }
        }

        // The card is 13dp taller than the field height, so with the default 43dp the card is
        // 56dp.
        Surface(
            modifier = Modifier
                .padding(top = 8.dp)
                .fillMaxWidth()
                .height(height + 13.dp),
            shape = RoundedCornerShape(16.dp),
            color = Color.White,
            border = BorderStroke(1.dp, ColorConfigPage.borderForCard)  // 使用非对比分区的卡片边框颜色
        ) {
            // The field takes 80% of the card width. The onKeyEvent handler returns false, so it
            // consumes no key event. Indicator colors are transparent in every state, so only the
            // Surface border outlines the field.
            TextField(
                // 如果需要隔离输入的内容，就给出已经单独维护了的
                value = if (isOlateInputValue) inputes.value else input.value,
                onValueChange = {
                    if (isOlateInputValue){
                        // The local copy is written first so the field redraws with the new text,
                        // then input so the caller's state holds the same value.
                        inputes.value = it
                        input.value = it
                    }
                    onValueChange?.invoke(it)
                },
                modifier = Modifier
                    .height(height)
                    .fillMaxWidth(0.8f)
                    .offset(y=0.dp)
                    .onKeyEvent { false },
                textStyle = TextStyle(
                    color = Color.Black,
                    fontSize = 15.sp
                ),
                placeholder = {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // An empty placeholder leaves this Row empty, so neither the arrow nor
                            // the hint text appears.
                            if (placeholders.value.isNotEmpty()) {
                                // The 4dp padding comes after the 8.8dp size, so it is taken from
                                // inside that 8.8dp box rather than added around it.
                                Icon(
                                    imageVector = Icons.Default.KeyboardDoubleArrowLeft,
                                    contentDescription = "箭头",
                                    tint = colorTextMain,//箭头颜色
                                    modifier = Modifier
                                        .size(width = 8.8.dp, height = 8.8.dp)
                                        .padding(4.dp)
                                )

                                Text(text = placeholders.value)
                            }
                        }

                },
                visualTransformation = if (isPassword) {
                    // Masks only what is drawn; the state and the value passed to onValueChange
                    // keep the real characters.
                    PasswordVisualTransformation()
                } else {
                    VisualTransformation.None
                },
                singleLine = singleLine,

                colors = TextFieldDefaults.colors().copy(
                    focusedContainerColor = Color.White,
                    unfocusedContainerColor = Color.White,
                    disabledContainerColor = Color.White,
                    cursorColor = colorTextSecondaryVariant,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                    disabledIndicatorColor = Color.Transparent,
                    focusedTrailingIconColor = colorTextSecondaryVariant,
                    unfocusedTrailingIconColor = colorTextSecondaryVariant,
                    disabledTrailingIconColor = colorTextSecondaryVariant,
                    focusedLabelColor = colorTextSecondaryVariant,
                    disabledLabelColor = colorTextSecondaryVariant,
                )
            )

        }

    }
}

/**
 * The field shows inputState, and each edit is written to inputState, then to input, then passed
 * to onValueChange, so both holders match after every keystroke. Unlike the MutableState
 * SingleInput, placeholderState is read directly on each composition, so changing it updates the
 * hint.
 */
@Composable
fun SurfaceInput(
    placeholderState: MutableState<String> = mutableStateOf(""),
    inputState: MutableState<String> = mutableStateOf(""),
    input: MutableState<String> = mutableStateOf(""),
    isPassword: Boolean = false,
    height: Dp = 43.dp,
    singleLine: Boolean = true,

    onValueChange: ((String) -> Unit)? = null
) {
    // Same card geometry as SingleInput: height plus 13dp, 16dp corners and a 1dp border.
    Surface(
        modifier = Modifier
            .padding(top = 8.dp)
            .fillMaxWidth()
            .height(13.dp + height),
        shape = RoundedCornerShape(16.dp),
        color = Color.White,
        border = BorderStroke(1.dp, ColorConfigPage.borderForCard)  // 使用非对比分区的卡片边框颜色
    ) {
        // The shown text comes straight from inputState, so a value set into it from outside
        // appears in the field.
        TextField(
            value = inputState.value,
            onValueChange = {
                inputState.value = it
                input.value = it
                onValueChange?.invoke(it)
            },
            modifier = Modifier
                .height(height)
                .fillMaxWidth(0.8f)
                .offset(y=0.dp)
                .onKeyEvent { false },
            textStyle = TextStyle(
                color = Color.Black,
                fontSize = 15.sp
            ),
            placeholder = {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // An empty placeholderState value shows no arrow and no hint.
                    if (placeholderState.value.isNotEmpty()) {
                        Icon(
                            imageVector = Icons.Default.KeyboardDoubleArrowLeft,
                            contentDescription = "箭头",
                            tint = colorTextMain,//箭头颜色
                            modifier = Modifier
                                .size(width = 8.8.dp, height = 8.8.dp)
                                .padding(4.dp)
                        )

                        Text(text = placeholderState.value)
                    }
                }

            },
            visualTransformation = if (isPassword) {
                // The masking applies to display only; inputState and input still receive the
                // unmasked text.
                PasswordVisualTransformation()
            } else {
                VisualTransformation.None
            },
            singleLine = singleLine,
            colors = TextFieldDefaults.colors().copy(
                focusedContainerColor = Color.White,
                unfocusedContainerColor = Color.White,
                disabledContainerColor = Color.White,
                cursorColor = colorTextSecondaryVariant,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
                disabledIndicatorColor = Color.Transparent,
                focusedTrailingIconColor = colorTextSecondaryVariant,
                unfocusedTrailingIconColor = colorTextSecondaryVariant,
                disabledTrailingIconColor = colorTextSecondaryVariant,
                focusedLabelColor = colorTextSecondaryVariant,
                disabledLabelColor = colorTextSecondaryVariant,
            )
        )

    }
}

/**
 * Stateless overload: the caller owns the text and passes it in as input. Edits only reach
 * onValueChange, so the field keeps showing the old string until the caller recomposes this with
 * the new value. With a null callback, typed characters are dropped.
 */
@Composable
fun SingleInput(
    modifier: Modifier = Modifier,
    title: String,
    description: String = "",
    placeholder: String = "",
    input: String = "",
    isPassword: Boolean = false,
    selectable: Boolean = false,
    height: Dp = 43.dp,
    singleLine: Boolean = true,
    links: Map<String, () -> Unit> = emptyMap(),
    onValueChange: ((String) -> Unit)? = null,
) {


    // Same layout as the MutableState overload. The description defaults to an empty string here,
    // so a row can be built from a title alone.
    Column(
        modifier = modifier
            .fillMaxHeight()
            .fillMaxWidth(1f)
            .background(ColorConfigPage.blank),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = title,
            color = ColorConfigPage.textTitle,  // 使用非对比分区的标题颜色
            style = MaterialTheme.typography.titleMedium.copy(
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            ),
        )

        // Same description rules as the other overload: selectable forces MarkupDescription inside
        // SelectionContainer, otherwise plain text is used unless links is non-empty.
        if (selectable) {
            SelectionContainer {
                MarkupDescription(
                    text = description,
                    tagCallBack = links
                )
            }
        } else {
            // 根据是否有links参数决定使用哪个富文本组件
            if (links.isEmpty()) {
                Text(
                    text = description,
                    color = ColorConfigPage.textTitleSecondly,  // 使用非对比分区的正文颜色
                    style = MaterialTheme.typography.labelMedium.copy(
                        fontSize = 10.sp,

                        )
                )
            } else {
                MarkupDescription(
                    text = description,
                    tagCallBack = links
                )
            }
        }

        // With the default 43dp height, this card is 56dp tall.
        Surface(
            modifier = Modifier
                .padding(top = 8.dp)
                .fillMaxWidth()
                .height(height + 13.dp),
            shape = RoundedCornerShape(16.dp),
            color = Color.White,
            border = BorderStroke(1.dp, ColorConfigPage.borderForCard)  // 使用非对比分区的卡片边框颜色
        ) {
            // The value is the input parameter itself, with no local copy, so the text shown
            // always matches what the caller passed on the latest composition.
            TextField(
                value = input,
                onValueChange = { onValueChange?.invoke(it) },
                modifier = Modifier
                    .height(height)
                    .fillMaxWidth(0.8f)
                    .offset(y=0.dp)
                    .onKeyEvent { false },
                textStyle = TextStyle(
                    color = Color.Black,
                    fontSize = 15.sp
                ),
                placeholder = {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The placeholder is a plain String here, so it changes only when the
                        // caller passes a different one; an empty string shows nothing.
                        if (placeholder.isNotEmpty()) {
                            Icon(
                                imageVector = Icons.Default.KeyboardDoubleArrowLeft,
                                contentDescription = "箭头",
                                tint = colorTextMain,//箭头颜色
                                modifier = Modifier
                                    .size(width = 8.8.dp, height = 8.8.dp)
                                    .padding(4.dp)
                            )

                            Text(text = placeholder)
                        }
                    }

                },
                visualTransformation = if (isPassword) {
                    PasswordVisualTransformation()
                } else {
                    VisualTransformation.None
                },
                singleLine = singleLine,

                colors = TextFieldDefaults.colors().copy(
                    focusedContainerColor = Color.White,
                    unfocusedContainerColor = Color.White,
                    disabledContainerColor = Color.White,
                    cursorColor = colorTextSecondaryVariant,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                    disabledIndicatorColor = Color.Transparent,
                    focusedTrailingIconColor = colorTextSecondaryVariant,
                    unfocusedTrailingIconColor = colorTextSecondaryVariant,
                    disabledTrailingIconColor = colorTextSecondaryVariant,
                    focusedLabelColor = colorTextSecondaryVariant,
                    disabledLabelColor = colorTextSecondaryVariant,
                )
            )

        }

    }
}
