/*
 * Holds one set of sizes as defaults: widths, heights and margins in dp, text sizes in sp.
 */
package com.cytador.kkbms.assistant.ui.EasyFloat

/**
 * The percent area's defaults match the 70 by 70 dp circle, and a data class lets copy() override
 * single values.
 */
data class FloatingMaxDimensions(
    val partViewWidthDp:Int = 150,
    val partViewHeightDp:Int = 50,
    val partViewMarginStartDp:Int = 13,
    val partViewMarginTopDp:Int = 10,
    val currentTempMarginStartDp:Int = 75,
    val currentTempMarginTopDp:Int=14,
    val currentTempTextSizeSp:Int=28,

    val circleWidthDp:Int = 70,
    val circleHeightDp:Int = 70,
    val circleInnerMarginDp:Int = 2,

    val percentWidthDp:Int = 70,
    val percentHeightDp:Int = 70,
    val percentTextSizeSp:Int = 43
)
