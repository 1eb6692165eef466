/*
 * Groups the configuration page palette in a singleton object, read as ColorConfigPage.background
 * and so on.
 */
package com.cytador.kkbms.assistant.ui.theme

import androidx.compose.ui.graphics.Color

object ColorConfigPage {
    val background = Color(0xFFE8F1FD)
    val textFocus = Color(0xFF659BE1);
    val textTitle = Color(0xff000000)
    val textTitleSecondly = Color(0xFF999999)
    val borderForCard = Color(0xFFD4E4F9)
    /**
     * Same value as borderForCard, but a separate literal, so editing one leaves the other
     * unchanged.
     */
    val sliderForCard = Color(0xFFD4E4F9)
    val sliderForCardDot = Color(0xFFD8E6F8);
    val desalination = Color(0xFFF4F8FB)
    val cube = Color(0xFFB5DAFC);
    val blank = Color(0xffffffff)
    val secondaryReminderColor = Color(0xFF384A6A)
    val success = Color(0xFF3ED073)
}
