/*
 * Registers one composable lambda per route name and passes the pairs, with a chosen start route,
 * to the two-argument AppNavigation. Each lambda writes the same name it is registered under into
 * AppPageRoute.pageName as it composes. That keeps the name in step with the destination shown,
 * even when it was reached by the start route or by back navigation rather than by an AppPageRoute
 * Show call.
 */
package com.cytador.kkbms.assistant.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavBackStackEntry
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.Config
import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.ui.bmsInfo.ShowBmsInfo
import com.cytador.kkbms.assistant.ui.bmsInfo.contBmsPage.ShowBmsConnect
import com.cytador.kkbms.assistant.ui.config.ShowConfigPage
import com.cytador.kkbms.assistant.ui.driverSelect.ShowHome
import com.cytador.kkbms.assistant.ui.initPage.InitPage

object ComposableSingletonsRouteKt {
  internal val bmsInfoPageRoute: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
	  	AppPageRoute.pageName = "bms_info_page"
        ShowBmsInfo()
  }
  internal val bmsInfoConnectRoute: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
	  	AppPageRoute.pageName = "bms_info_connect"
        ShowBmsConnect()
  }
  internal val homeRoute: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
	  	AppPageRoute.pageName = "home"
        ShowHome()
  }
  /**
   * Draws the same ShowHome composable as the home route but records its own route name.
   */
  internal val driverSelectRoute: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
	  	AppPageRoute.pageName = "driver_select"
        ShowHome()
  }
  /**
   * Sets Config.userInSettings on every composition; nothing in these routes clears it.
   */
  internal val configPageRoute: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
		  AppPageRoute.pageName = "config_page"
		  Config.userInSettings.set(true)
        ShowConfigPage()
  }
  internal val initPageRoute: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
	  	AppPageRoute.pageName = "init_page"
        InitPage.initHomePage()
  }
}

/**
 * The app's navigation: starts at "init_page" until the user has agreed to the agreement, else at
 * "home", AppPageRoute.pageName's first value, or in debug mode at the main route PageDebug forces
 * for the app's start (主要页面路由). A saved auto-connect device (自动连接) is opened instead of home.
 */
@Composable
fun AppNavigation() {
    // If the agreement is not accepted, the start is "init_page" even in debug. If it is accepted,
    // isDebug is on and the forced name is in SUB_PATH_LIST, that name is the start. Otherwise the
    // start is "home".
    val start = "init_page".takeIf { !bConfig.userAgreedAgreement }
        ?: bConfig._debug._DEBUG_UNCONDITIONAL_ROUYE_NAME.takeIf { bConfig._debug.isDebug && it in SUB_PATH_LIST } ?: "home"
    AppNavigation(start, listOf(
        "bms_info_page" to ComposableSingletonsRouteKt.bmsInfoPageRoute,
        "bms_info_connect" to ComposableSingletonsRouteKt.bmsInfoConnectRoute,
        "home" to ComposableSingletonsRouteKt.homeRoute,
        "driver_select" to ComposableSingletonsRouteKt.driverSelectRoute,
        "config_page" to ComposableSingletonsRouteKt.configPageRoute,
        "init_page" to ComposableSingletonsRouteKt.initPageRoute,
    ))
    // Keyed on Unit, so it runs once when AppNavigation enters composition and not on
    // recomposition. It runs only for a "home" start, never for an init or debug start.
    LaunchedEffect(Unit) {
        if (start == "home" && bConfig.autoConnectDeviceMacAddress.isNotEmpty())
            BmsInfoMainConfig.openDeviceBmsWork(bConfig.autoConnectDeviceMacAddress, bConfig.autoConnectDeviceSNname)
    }
}
