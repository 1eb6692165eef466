/*
 * Bundles the dp lengths and sp text sizes for a floating view's parts into one immutable value,
 * with four fixed presets built by companion factory functions. Each factory builds a new instance
 * on every call, so callers never share state through a preset. Because this is a data class, a
 * preset can be adjusted field by field with copy(), and two sets compare equal by value. Nothing
 * here converts units; callers must turn the Dp and Sp numbers into pixels themselves.
 */
package com.cytador.kkbms.assistant.ui.EasyFloat

/**
 * No field has a default, so every one of the thirteen values must be given.
 */
data class FloatingDimensions(
    val partViewWidthDp: Int,
    val partViewHeightDp: Int,
    val partViewMarginStartDp: Int,
    val partViewMarginTopDp: Int,

    val currentTempMarginStartDp: Int,
    val currentTempMarginTopDp: Int,
    val currentTempTextSizeSp: Int,

    val circleWidthDp: Int,
    val circleHeightDp: Int,
    val circleInnerMarginDp: Int,

    val percentWidthDp: Int,
    val percentHeightDp: Int,
    val percentTextSizeSp: Int
){
    /**
     * In every preset the circle and percent areas share one square size, 70, 35, 60 or 50 dp, and
     * circleInnerMarginDp is always 2.
     */
    companion object {
        /**
         * Largest preset, with no start or top margin on the part view.
         */
        fun maxData() = FloatingDimensions(
            partViewWidthDp = 150,
            partViewHeightDp = 70,
            partViewMarginStartDp = 0,
            partViewMarginTopDp = 0,
            currentTempMarginStartDp = 72,
            currentTempMarginTopDp = 19,
            currentTempTextSizeSp = 23,
            circleWidthDp = 70,
            circleHeightDp = 70,
            circleInnerMarginDp = 2,
            percentWidthDp = 70,
            percentHeightDp = 70,
            percentTextSizeSp = 39
        )

        /**
         * Smallest preset; its text sizes, 15 and 18 sp, are roughly half of maxData's 23 and 39.
         */
        fun miniData() = FloatingDimensions(
            partViewWidthDp = 90,
            partViewHeightDp = 29,
            partViewMarginStartDp = 0,
            partViewMarginTopDp = 5,
            currentTempMarginStartDp = 38,
            currentTempMarginTopDp = 8,
            currentTempTextSizeSp = 15,
            circleWidthDp = 35,
            circleHeightDp = 35,
            circleInnerMarginDp = 2,
            percentWidthDp = 35,
            percentHeightDp = 35,
            percentTextSizeSp = 18
        )

        /**
         * Sits between normalData and maxData by partViewWidthDp, since 100 < 140 < 150.
         */
        fun bigData() = FloatingDimensions(
            partViewWidthDp = 140,
            partViewHeightDp = 40,
            partViewMarginStartDp = 3,
            partViewMarginTopDp = 10,
            currentTempMarginStartDp = 65,
            currentTempMarginTopDp = 14,
            currentTempTextSizeSp = 19,
            circleWidthDp = 60,
            circleHeightDp = 60,
            circleInnerMarginDp = 2,
            percentWidthDp = 60,
            percentHeightDp = 60,
            percentTextSizeSp = 33
        )

        /**
         * Shares currentTempTextSizeSp 15 with miniData but uses a 50 dp circle instead of a 35 dp
         * one.
         */
        fun normalData() = FloatingDimensions(
            partViewWidthDp = 100,
            partViewHeightDp = 39,
            partViewMarginStartDp = 10,
            partViewMarginTopDp = 5,
            currentTempMarginStartDp = 55,
            currentTempMarginTopDp = 14,
            currentTempTextSizeSp = 15,
            circleWidthDp = 50,
            circleHeightDp = 50,
            circleInnerMarginDp = 2,
            percentWidthDp = 50,
            percentHeightDp = 50,
            percentTextSizeSp = 29
        )
    }
}
