/*
 * Has the same fields as FloatingMaxDimensions but smaller defaults, such as a 40 dp circle
 * instead of 70.
 */
package com.cytador.kkbms.assistant.ui.EasyFloat

/**
 * Percent area again matches the circle size; only the 2 dp inner margin is unchanged.
 */
data class FloatingMiniDimensions(
    val partViewWidthDp: Int = 90,
    val partViewHeightDp: Int = 29,
    val partViewMarginStartDp: Int =0,
    val partViewMarginTopDp: Int = 5,
    val currentTempMarginStartDp: Int = 45,
    val currentTempMarginTopDp: Int = 8,
    val currentTempTextSizeSp: Int = 15,

    val circleWidthDp: Int = 40,
    val circleHeightDp: Int = 40,
    val circleInnerMarginDp: Int = 2,

    val percentWidthDp: Int = 40,
    val percentHeightDp: Int = 40,
    val percentTextSizeSp: Int = 24
)
