/*
 * Declares top-level Compose Color constants shared across the UI as ARGB hex literals. The 80 and
 * 40 purple and pink tones feed the dark and light schemes in Theme.kt, and colorBackground paints
 * the home scaffold. Several values are built with copy(alpha), which keeps the RGB channels and
 * replaces only the opacity.
 */
package com.cytador.kkbms.assistant.ui.theme

import androidx.compose.ui.graphics.Color

val Purple80 = Color(0xFFD0BCFF)
val PurpleGrey80 = Color(0xFFCCC2DC)
val Pink80 = Color(0xFFEFB8C8)

val Purple40 = Color(0xFF6650a4)
val PurpleGrey40 = Color(0xFF625b71)
val Pink40 = Color(0xFF7D5260)

//页面的背景
val colorBackground = Color(0xFFF5F5F5)
/**
 * Same RGB as colorBackground, but only 40% opaque.
 */
val ColorBackgroundAlpha = Color(0xFFF5F5F5).copy(alpha = 0.4f)
//soh 的灰色颜色
val colorSoh = Color(0xFF99AAB5)


val colorBatteryStatusTableIconTitle = Color(0xFF659BE1)

val colorTextPrimary = Color(0xFF2C2E35)
// 主文字颜色 (输入框提示箭头)
val colorTextMain = colorTextPrimary
/**
 * Tied to colorTextPrimary, so changing that base also shifts this tint and colorTextMain.
 */
val colorTextPrimaryVariant = colorTextPrimary.copy(alpha = 0.7f);
val colorTextPrimaryVariantMin = Color(0xFF72B789).copy(alpha = 0.7f)
val colorTextPrimaryVariantMax = Color(0xFFDC8F8F).copy(alpha = 0.7f)
val colorTextPrimaryVariantNot = Color(0xFF6D6D81).copy(alpha = 0.7f)

val colorGradient1 = Color(0xFF6A85B6)
val colorGradient2 = Color(0xFF96AACD)
val colorGradient3 = Color(0xFFBAC8E0)

val colorSurface = Color(0xffffffff)

val colorTextSecondary = Color(0xffffffff)
val colorTextSecondaryVariant = colorTextSecondary.copy(alpha = 0.7f)
val colorTextStatusInfoList = Color(0xffffffff).copy(alpha = 0.7f)
val colorTextStatusInfoErr = Color(0xFFFF5D5D).copy(alpha = 0.5f)

/**
 * Alpha is 0.6 here and 0.7 for the other three driver status icons.
 */
val colorBatteryStatusTableDriverOKIcon = Color(0xFF73D59F).copy(alpha = 0.6f)
val colorBatteryStatusTableDriverNOIcon = Color(0xFFF0A2A2).copy(alpha = 0.7f)
val colorBatteryStatusTableDriverRDIcon = Color(0xFF659BE1).copy(alpha = 0.7f)
val colorBatteryStatusTableDriverWaIcon = Color(0xFFEFBD53).copy(alpha = 0.7f)

// 配置页的背景
val ColorConfigPageBackground = Color(0xFFE8F1FD)

// 风向卡片的浅白风格
val ColorWindForecast = Color.White.copy(alpha = 0.2f)
