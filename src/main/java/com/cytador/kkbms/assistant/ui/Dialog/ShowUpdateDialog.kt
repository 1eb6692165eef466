/*
 * Checks a server for a newer app version and shows an update dialog for it. detectUpdateApp picks
 * an endpoint and User-Agent tag from bConfig, fetches the version JSON on the IO dispatcher, and
 * parses it with fromatUpdateAppVersion. It writes several fields and the serialized result back
 * into bConfig, then reports the result, or null, through its callback. AddAutoUpdateDetectUI
 * holds the dialog state, starts the check, and on the main thread fills that state from
 * bConfig.detectUpdateAppVersionRes(). ShowUpdateDialog draws the dialog while openDialog is true
 * and reports each outcome to onConfirm as two flags, which AddAutoUpdateDetectUI turns into
 * starting an update or stopping the app.
 */
package com.cytador.kkbms.assistant.ui.Dialog

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import com.elvishew.xlog.XLog
import com.google.gson.Gson
import com.hjq.toast.Toaster
import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.ipcChannel.IpcMain
import com.cytador.kkbms.assistant.util.Shake
import com.cytador.kkbms.assistant.util.TimerManager
import com.cytador.kkbms.assistant.util.dateTimeFormat
import com.cytador.kkbms.assistant.util.launchInMainThread

import java.io.IOException
import java.net.Proxy

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient
import okhttp3.Request

import org.example.KKURL
import org.example.getReferer
import org.example.getUserAgent

/**
 * Returns null for any input shorter than 20 characters (the empty check is covered by the length
 * test) and for any text Gson throws on; otherwise returns the object Gson builds.
 */
fun fromatUpdateAppVersion(json: String): UpdateAppVersion? {
    if(json.length == 0 || json.length < 20){
        return null
    }
    return try {
        Gson().fromJson(json, UpdateAppVersion::class.java)
    }catch (e:Exception){
        null
    }
}

/**
 * The callback is invoked on the IO coroutine, not the main thread, so callers that touch UI state
 * must switch threads. Each exit path calls it, with null on failure or when no update is offered.
 */
fun detectUpdateApp(callback: ((UpdateAppVersion?) -> Unit)? = null) {
    CoroutineScope(Dispatchers.IO).launch {
        try {
            // Proxy.NO_PROXY makes the request ignore any system proxy setting.
            val client = OkHttpClient().newBuilder().proxy(Proxy.NO_PROXY).build()
            // A non-empty debug URL replaces both endpoints, so the public/private choice below
            // then makes no difference.
            val updateUrl = bConfig._debug._DEBUG_UP_URL.ifEmpty {
                "${KKURL}/update/KKBMSAssistant/version.json?id=${bConfig.androidId}&key=${bConfig.registrationCode}&cpuid=ssl"
            }
            val publicUrl = bConfig._debug._DEBUG_UP_URL.ifEmpty {
                "${KKURL}/update/KKBMSAssistant/version_public.json?id=${bConfig.androidId}&key=${bConfig.registrationCode}&cpuid=ssl"
            }
            // The first matching condition wins, so a free build that is also in debug mode is
            // tagged "free".
            val type = if (bConfig.isFreeVersion) {
                "free"
            } else if (bConfig._debug.isDebug) {
                "debug"
            } else if (bConfig.registrationUser) {
                "pro"
            } else if (!bConfig.registrationUser) {
                "test"
            } else {
                "unknown"
            }
            val agent = getUserAgent(type)
            // The public endpoint is used only when the user is unregistered and has no
            // registration code; an unregistered user who has a code still requests version.json
            // with that key.
            val request = Request.Builder().url(if(!bConfig.registrationUser && (bConfig.registrationCode.length <= 0)) publicUrl else updateUrl).addHeader("User-Agent", agent).addHeader("referer",getReferer("update")).get().build()
            // use closes the response on every exit, including the return@launch paths below.
            client.newCall(request).execute().use { response ->
                try {
                    if (!response.isSuccessful) {
                        callback?.invoke(null)
                        XLog.e("detectUpdateApp: HTTP ${response.code}")
                        return@launch
                    }
                    val str = response.body?.string()
                    if(str == null || str.isEmpty()){
                        callback?.invoke(null)
                        return@launch
                    }
                    val updateAppVersion = fromatUpdateAppVersion(str) ?: run {
                        callback?.invoke(null)
                        return@launch
                    }
                    // These bConfig fields are overwritten from every parsed response, even when
                    // no update ends up being offered.
                    bConfig.rs485ComdPermissionRevoked = updateAppVersion.rs485ComdPermissionRevoked;
                    bConfig.enableKKTAuthentication = updateAppVersion.enableKKTAuthentication;
                    bConfig.checkUpdateInterval = updateAppVersion.checkUpdateInterval.toLong();
                    bConfig.lastDetectedUpdateTime = System.currentTimeMillis()
                    // A higher versionCode is always offered. Otherwise a releaseDate other than
                    // exactly "1970-01-01" still counts as an offer, so the server can push a same
                    // or older build; only that date clears the stored offer and shows the
                    // "already latest" toast.
                    if (bConfig.appVersionCode < updateAppVersion.versionCode) {
                        bConfig.detectUpdateAppVersion = Gson().toJson(updateAppVersion)
                        callback?.invoke(updateAppVersion);
                    }else {
                        if (updateAppVersion.releaseDate != "1970-01-01" ){
                            bConfig.detectUpdateAppVersion = Gson().toJson(updateAppVersion)
                            callback?.invoke(updateAppVersion);
                        }else{
                            bConfig.detectUpdateAppVersion = ""
                            Toaster.show("当前版本已经是最新版")
                            callback?.invoke(null)
                        }
                    }

                }catch(e:Exception){
                    // Failures while reading or parsing the body show a toast but are not logged.
                    callback?.invoke(null)
                    Toaster.show("检测更新失败因为: $e")
                }
            }
        } catch (e: IOException) {
            // IOException here covers network failures from execute().
            callback?.invoke(null)
            XLog.e("detectUpdateApp",e)
            Toaster.show("检测更新失败因为: ${e.message}")
        }catch(e: Exception){
            callback?.invoke(null)
            XLog.e("detectUpdateApp",e)
            Toaster.show("检测更新失败因为:  ${e.message}")
        }
    }
}

/**
 * Returns before drawing anything or starting a check while Shake.isset reports the key with
 * 30000L. Past that point the check is started from the composable body itself, so it runs
 * whenever this function executes.
 */
@Composable
fun AddAutoUpdateDetectUI(){
    val isShowUpdate: MutableState<Boolean> = remember { mutableStateOf(false) }
    val version: MutableState<String> = remember { mutableStateOf("V1.0.0") }
    val releaseDate: MutableState<String> = remember { mutableStateOf(dateTimeFormat()) }
    val forcedUpdate: MutableState<Boolean> = remember { mutableStateOf(false) }
    val releaseNotes:SnapshotStateList<String> = remember { mutableStateListOf("修复了一些已知问题") }
    if(Shake.isset("APP::update::check::KEY",30000L)){
        return
    }
    // Both flags false is the one case that starts an update. It first marks a forced update as
    // enabled and sets the key with 36000L via Shake.setRep, then asks IpcMain to start updating
    // after 300.
    ShowUpdateDialog(isShowUpdate, version, releaseDate,forcedUpdate,releaseNotes){ isDismiss, isConfirm ->
        isShowUpdate.value = false;
        if (!isDismiss && !isConfirm) {
            if (forcedUpdate.value) {
                bConfig.forcedUpdateEnable = true;
                Shake.Const("APP::update::check::KEY::forcedUpdate")
            }
            Shake.setRep("APP::update::check::KEY", 36000L)
            TimerManager.setTimeout(300) {
                IpcMain.appCommand.startUpdatingApp()
            }
            return@ShowUpdateDialog
        }
        // Any other flag pair acts only for a forced update: the app is stopped after 300, so a
        // forced update cannot be dismissed and left running. A non-forced dismissal just hides
        // the dialog.
        if (forcedUpdate.value) {
            if (!bConfig.forcedUpdateEnable) {
                bConfig.forcedUpdateEnable = true
            }
            Shake.Const("APP::update::check::KEY::forcedUpdate")
            TimerManager.setTimeout(300) {
                IpcMain.appCommand.stopApp()
            }
        }
    }

    try {
        detectUpdateApp() {
            it?.let { result ->
                if(result.downloadUrlList.isEmpty() && result.cloudDisk != null && result.cloudDisk!!.isEmpty()){
                    return@detectUpdateApp
                }
                // State writes move to the main thread because the callback runs on the IO
                // coroutine.
                launchInMainThread {
                    bConfig.detectUpdateAppVersionRes()?.let { it2 ->
                        bConfig.rs485ComdPermissionRevoked = it2.rs485ComdPermissionRevoked;
                        // The disable list is replaced only when its size differs, so a same-size
                        // list with different entries keeps the old set.
                        if(it2.rs485DisableShowCommandList != null && it2.rs485DisableShowCommandList.size != bConfig.rs485DisableShowCommandList.size){
                            bConfig.rs485DisableShowCommandList = it2.rs485DisableShowCommandList.toSet()
                        }
                        // An empty purchase URL never overwrites the stored one.
                        if(it2.purchaseAddressUrl.length > 0){
                            bConfig.purchaseAddressUrl = it2.purchaseAddressUrl;
                        }

                        var updateAppVersion = it2
                        // When the main entry is not newer, the first allVersion entry that is
                        // newer and whose type is in userAsType is shown. Example: installed 10,
                        // entries 9 pro, 12 test, 11 pro, userAsType {pro}: 9 is too old, 12 has
                        // the wrong type, 11 is shown.
                        if(updateAppVersion.versionCode <= bConfig.appVersionCode) {
                            if(updateAppVersion.allVersion != null) {
                                updateAppVersion.allVersion?.forEach {
                                    if (it.versionCode > bConfig.appVersionCode && bConfig.userAsType.contains(it.type)) {
                                        version.value = it.version
                                        releaseDate.value = it.releaseDate;
                                        forcedUpdate.value = it.forcedUpdate
                                        releaseNotes.clear()
                                        releaseNotes.addAll(it.releaseNotes)
                                        isShowUpdate.value = true
                                        bConfig.forcedUpdateEnable = it.forcedUpdate;
                                        // Returning from the launchInMainThread lambda also ends
                                        // the forEach, so later matches are ignored.
                                        return@launchInMainThread
                                    }
                                };
                            }
                            return@launchInMainThread
                        }
                        version.value = updateAppVersion.version
                        releaseDate.value = updateAppVersion.releaseDate;
                        forcedUpdate.value = updateAppVersion.forcedUpdate
                        releaseNotes.clear()
                        releaseNotes.addAll(updateAppVersion.releaseNotes)
                        isShowUpdate.value = true
                        // The dialog's forced flag comes from it2, but forcedUpdateEnable is taken
                        // from the callback result.
                        bConfig.forcedUpdateEnable = result.forcedUpdate;
                    }
                }
            }
        }
    }catch(e:Exception){

    }
}

/**
 * Defaults are built with mutableStateOf on each call and not remembered, so a caller that relies
 * on them gets fresh state on every recomposition.
 */
@Composable
fun ShowUpdateDialog( openDialog: MutableState<Boolean> = mutableStateOf(true),
                      version: MutableState<String> = mutableStateOf("V1.0.0"),
                      releaseDate: MutableState<String> = mutableStateOf(dateTimeFormat()),
                      forcedUpdate:MutableState<Boolean> = mutableStateOf(false),
                      releaseNotes: SnapshotStateList<String> = mutableStateListOf("修复了一些已知问题"),
                      onConfirm: (Boolean, Boolean) -> Unit = { _, _ ->  }) {
    // While openDialog is false nothing is composed, including the lifecycle observer below.
    if (openDialog.value) {

        // Back press or dismissal outside the dialog is ignored for a forced update; otherwise it
        // reports (true, true).
        Dialog(
            onDismissRequest = {
                if(!forcedUpdate.value){
                    openDialog.value = false;
                    onConfirm(true, true);
                }
            },
        ) {
            // Remembered so the same interaction source survives recomposition; with indication
            // null, taps show no ripple.
            val interactionSource = remember { MutableInteractionSource() }
            Box(
                modifier = Modifier
                    .clickable(
                        // 重要：去除点击时的涟漪效果，实现真正的“透明”
                        interactionSource = interactionSource,
                        indication = null
                    ) {
                        // 点击透明遮罩区域 → 关闭弹窗
                        if(!forcedUpdate.value){
                            openDialog.value = false;
                            // A tap on the backdrop reports (true, false), unlike the dismiss
                            // request.
                            onConfirm(true, false);
                        }
                    }
                    .fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                // Width is 90% of the dialog window and height is width / 0.8; a 400dp window
                // gives a 360dp by 450dp card.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth(0.9f)
                        .aspectRatio(0.8f)
                        .clip(RoundedCornerShape(20.dp)),
                    color = Color.White
                ) {
                    // Gets the shared state and onConfirm, so its buttons can close the dialog and
                    // report the same flags.
                    UpdateDialogContent(forcedUpdate,openDialog,onConfirm,version,releaseNotes)
                }
            }
        }

        // 监听生命周期事件
        val lifecycleOwner = LocalLifecycleOwner.current
        // The Unit key registers the observer once per entry into composition; it is removed when
        // the dialog leaves composition.
        DisposableEffect(Unit) {
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_STOP) {
                    // ON_STOP reports (true, true) even for a forced update and does not clear
                    // openDialog itself; AddAutoUpdateDetectUI's handler hides the dialog and, if
                    // forced, stops the app.
                    onConfirm(true, true);
                }
            }
            lifecycleOwner.lifecycle.addObserver(observer)
            onDispose {
                lifecycleOwner.lifecycle.removeObserver(observer)
            }
        }
    }
}
