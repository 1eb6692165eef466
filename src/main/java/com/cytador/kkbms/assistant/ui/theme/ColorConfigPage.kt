package com.cytador.kkbms.assistant.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Background has the same value as ColorConfigPageBackground in Color.kt, so change both together.
 */
object ColorConfigPage {
    val Background = Color(0xFFE8F1FD)
    val TextFocus = Color(0xFF659BE1);
    val TextTitle = Color(0xff000000)
    val TextTitleSecondly = Color(0xFF999999)
    /**
     * BorderForCard and SliderForCard share one value.
     */
    val BorderForCard = Color(0xFFD4E4F9)
    val SliderForCard = Color(0xFFD4E4F9)
    val SliderForCardDot = Color(0xFFD8E6F8);
    val Desalination = Color(0xFFF4F8FB)
    val Cube = Color(0xFFB5DAFC);
    val Blank = Color(0xffffffff)
    val SecondaryReminderColor = Color(0xFF384A6A)
    val Success = Color(0xFF3ED073)
}
