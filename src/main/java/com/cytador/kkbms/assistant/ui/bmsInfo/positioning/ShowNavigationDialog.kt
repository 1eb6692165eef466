/*
 * Opens an external map app to navigate to the location stored in
 * BmsInfoMainConfig.positioningHistorySelected. ShowNavigationDialog first tries a preset mode and
 * launches it directly when that works. Otherwise it shows a button list of map apps and passes
 * the tapped label to openNavigation. openNavigation turns a package name or a display label into
 * a MapHelper launch and reports whether a launch happened. The caller owns showDialog, and
 * setting it false hides the dialog on the next recomposition.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo.positioning

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.ui.Dialog.ShowBtnListDialog
import com.cytador.kkbms.assistant.ui.bmsInfo.BmsInfoStrings
import com.king.map.maphelper.MapHelper

@Composable
fun ShowNavigationDialog(
    strings: BmsInfoStrings,
    showDialog: MutableState<Boolean> = mutableStateOf(true),
    showAmap: MutableState<Boolean> = mutableStateOf(true),
    showTencent: MutableState<Boolean> = mutableStateOf(true),
    showBaidu: MutableState<Boolean> = mutableStateOf(true),
    showGoogle: MutableState<Boolean> = mutableStateOf(false),
    selectedID: String = bConfig.defaultNavigationMode,
    onSelected: (Boolean) -> Unit = {}
) {
    val context = LocalContext.current
    // Once showDialog is false the function returns before doing any work, so nothing launches
    // again.
    if (!showDialog.value) {
        return
    }
    val historySelected = BmsInfoMainConfig.positioningHistorySelected.value
    // An empty selectedID, a missing stored location, or a mode that openNavigation rejects (the
    // Google package, or an unknown ID) all fall through to the selection list.
    if (selectedID.isNotEmpty() && historySelected != null){
        val result= openNavigation(context,
            selectedID,
            latitude = historySelected.latitude,
            longitude = historySelected.longitude
        )
        if(result){
            showDialog.value = false
            return
        }
    }
    val items = mutableListOf<String>()
    // Both Amap entries depend on showAmap. Every label added here must match an openNavigation
    // branch exactly, or tapping it does nothing.
    if (showAmap.value) items.add("高德线路规划")
    if (showAmap.value) items.add("高德机动车")
    if (showTencent.value) items.add("腾讯地图")
    if (showBaidu.value) items.add("百度地图")
    if (showGoogle.value) items.add("谷歌地图")

    var selected = remember { mutableStateOf("选择您的导航应用") }
    // remember has no key here, so the list keeps the flags from the first composition and later
    // flag changes do not update it.
    val btnList = remember { mutableStateOf(items) }
    ShowBtnListDialog(
        btnList = btnList,
        title = selected
    ) { _selected, isCancel, cancelAll ->
        if (isCancel || cancelAll) {
            showDialog.value = false
            onSelected(true)
            return@ShowBtnListDialog
        }
        // With no stored location, or a null selection, the handler returns without closing the
        // dialog or calling onSelected.
        val historySelected = BmsInfoMainConfig.positioningHistorySelected.value ?: return@ShowBtnListDialog
        val latitude = historySelected.latitude
        val longitude = historySelected.longitude
        _selected ?: return@ShowBtnListDialog //無效的選項,取消
        // A launch closes the dialog. A rejected label, such as the Google one, leaves it open,
        // and onSelected(false) runs in both cases.
        if (openNavigation(
                context,
                _selected,
                latitude = latitude,
                longitude = longitude
            )
        ) showDialog.value = false
        onSelected(false)
    }
}

/**
 * Returns true only when a MapHelper launcher was called. The input coordinates are treated as
 * GCJ-02, since the Baidu branches convert from that system.
 */
fun openNavigation(context: Context,selectedID: String, latitude: Double, longitude: Double) :Boolean {
    when (selectedID) {
        "高德机动车" -> {
            // This label and the Amap package make the same call. The route-planning label differs
            // only by planFlag = true.
            MapHelper.gotoAMap(
                context,
                latitude,
                longitude,
                naviflag = false,
                planFlag = false
            )
            return true
        }

        "com.autonavi.minimap" -> {
            MapHelper.gotoAMap(
                context,
                latitude,
                longitude,
                naviflag = false,
                planFlag = false
            )
            return true
        }

        "com.tencent.map" -> {
            MapHelper.gotoTencentMap(
                context,
                latitude,
                longitude
            )
            return true
        }

        "com.baidu.BaiduMap" -> {
            // Baidu takes BD09LL coordinates, so the point is converted first and tagged with the
            // type "bd09ll".
            val bd09Lng = MapHelper.gcj02ToBD09LL(latitude, longitude)
            MapHelper.gotoBaiduMap(
                context,
                latitude = bd09Lng.latitude,
                longitude = bd09Lng.longitude,
                type = "bd09ll",
                isLog = false)
            return true
        }

        "com.google.android.apps.maps" -> {
            // Google is not launched, so a preset Google mode falls back to the selection list.
            return false

        }

        "高德线路规划" -> {
            MapHelper.gotoAMap(
                context,
                latitude,
                longitude,
                naviflag = false,
                planFlag = true
            )
            return true
        }

        "腾讯地图" -> {
            MapHelper.gotoTencentMap(
                context,
                latitude,
                longitude
            )
            return true
        }

        "百度地图" -> {
            val bd09Lng = MapHelper.gcj02ToBD09LL(latitude, longitude)
            MapHelper.gotoBaiduMap(
                context,
                latitude = bd09Lng.latitude,
                longitude = bd09Lng.longitude,
                type = "bd09ll",
                isLog = false)
            return true
        }

        "谷歌地图" -> {
            return false
        }

        else -> {
            return false
        }
    }
}
