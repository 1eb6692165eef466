package com.cytador.kkbms.assistant.ui.EasyFloat

/**
 *  浮窗常规风格的尺寸
 */
data class FloatingNormalDimensions(
    val partViewWidthDp: Int = 100,
    val partViewHeightDp: Int = 39,
    val partViewMarginStartDp: Int = 10,
    val partViewMarginTopDp: Int = 5,
    val currentTempMarginStartDp: Int = 55,
    val currentTempMarginTopDp: Int = 14,
    val currentTempTextSizeSp: Int = 15,
    val circleWidthDp: Int = 50,
    val circleHeightDp: Int = 50,
    val circleInnerMarginDp: Int = 2,
    val percentWidthDp: Int = 50,
    val percentHeightDp: Int = 50,
    val percentTextSizeSp: Int = 29,
)
