/*
 * Holds one set of dp lengths and sp text sizes for a floating view; the defaults match
 * FloatingDimensions.bigData() except currentTempTextSizeSp, which is 21 here and 19 there.
 */
package com.cytador.kkbms.assistant.ui.EasyFloat

data class FloatingBigDimensions (
    val partViewWidthDp: Int = 140,
    val partViewHeightDp: Int = 40,
    val partViewMarginStartDp: Int = 3,
    val partViewMarginTopDp: Int = 10,

    val currentTempMarginStartDp: Int = 65,
    val currentTempMarginTopDp: Int = 14,
    val currentTempTextSizeSp: Int = 21,
    val circleWidthDp: Int = 60,
    val circleHeightDp: Int = 60,
    val circleInnerMarginDp: Int = 2,

    val percentWidthDp: Int = 60,
    val percentHeightDp: Int = 60,
    val percentTextSizeSp: Int = 33
)
