/*
 * Runs the app's one-time start-up and carries out app-level actions forwarded by the activity:
 * permission requests, restart, location switches and the in-app update download. The EventBus
 * extensions register an anonymous subscriber that receives every event, filters it by the reified
 * type and differs only in when it unregisters itself. initAllService fills the globals in stages,
 * setting a flag after each: files dir, MMKV, ApplicationConfig, logging and helpers first, then
 * IPC events, Bluetooth launchers, periodic work, the optional foreground service, a process
 * lifecycle observer and the activity's repeating check. The two Bluetooth launchers live at file
 * level only so that bBluetoothUtil.init can receive them.
 */
package com.cytador.kkbms.assistant

import android.content.Intent

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.lifecycle.ProcessLifecycleOwner

import com.azhon.appupdate.manager.DownloadManager
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions
import com.tencent.mmkv.MMKV
import com.cytador.kkbms.assistant.DeviceDatabase.DeviceDatabaseHelper
import com.cytador.kkbms.assistant.ipcChannel.IpcMain
import com.cytador.kkbms.assistant.ipcChannel.LiveEvent
import com.cytador.kkbms.assistant.service.ForegroundService
import com.cytador.kkbms.assistant.service.WorkManagerScheduler
import com.cytador.kkbms.assistant.ui.Dialog.AddAutoUpdateDetectUI
import com.cytador.kkbms.assistant.ui.EasyFloat.EasyFloatUtil
import com.cytador.kkbms.assistant.util.BmsStore.DriveBindIndexHelper
import com.cytador.kkbms.assistant.util.CrashHandler
import com.cytador.kkbms.assistant.util.Location.LocationUtil
import com.cytador.kkbms.assistant.util.SendMessage.NotificationUtil
import com.cytador.kkbms.assistant.util.initXLog

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Registered in initAllService with empty result callbacks and handed to bBluetoothUtil.init.
 */
private var requestBluetoothPermissionLauncher : ActivityResultLauncher<Array<String>>? = null

private var startBluetoothIntentForResult : ActivityResultLauncher<Intent>? = null

/**
 * onEvent takes Any, so EventBus delivers every posted event to it and the reified check keeps
 * only T; with the default thread mode, action runs on the posting thread, and the caller gets no
 * handle to unregister the object.
 */
inline fun <reified T> EventBus.registerLambda(crossinline action: (T) -> Unit) {
    register(object {
        @Subscribe
        fun onEvent(event: Any) {
            if (event is T) action(event)
        }
    })
}

/**
 * Unregistering before running action means that an event of type T posted from inside action, or
 * any later one, no longer reaches this subscriber.
 */
inline fun <reified T> EventBus.registerLambdaOnce(crossinline action: (T) -> Unit) {
    register(object {
        @Subscribe
        fun onEvent(event: Any) {
            if (event !is T) return
            unregister(this)
            action(event)
        }
    })
}

/**
 * Stays registered while action returns true; the first T for which it returns false unregisters
 * it, and events of other types leave it in place.
 */
inline fun <reified T> EventBus.registerLambdaOnTick(crossinline action: (T) -> Boolean) {
    register(object {
        @Subscribe
        fun onEvent(event: Any) {
            if(event is T && !action(event)) {
                unregister(this)
            }
        }
    })
}

/**
 * The program's start-up and the app-level actions that EventListenerBusMessageEvent hands on.
 */
class MainEventListener(private val activity: ComponentActivity) {

    enum class ALLOW_LOCATION_TYPE {
        LOCATION_REQUEST_FROM_AUTONAVI,
        LOCATION_REQUEST_FROM_TENCENT
    }

    /**
     * Runs once per process (SEND_APP_COMMAND.START_INIT): creates the globals, then starts the
     * services that read them.
     */
    fun initAllService() {
        // getAndSet returns the previous value, so only the first caller sees false and proceeds;
        // the flag is set before any work, so a second call returns even if the first is still
        // running or failed midway.
        if (bContextAllServiceInitComplete.getAndSet(true)) return
        mContextFilesDir = activity.filesDir
        bContextFilesDirInitOK.set(true)
        MMKV.initialize(activity)
        bKV = MMKV.mmkvWithID("mmkv.default")
        bKvInitOK.set(true)
        // bKV is ready before ApplicationConfig is built; from here on MainActivity.getResources
        // switches to the font-scaled resources, because isInitConfigOK becomes true.
        MainGlobal.bConfig = ApplicationConfig()
        initXLog(activity.filesDir)
        crashHandler = CrashHandler()
        bPowerDbHelper = DeviceDatabaseHelper(activity)
        bLocationHelper = LocationUtil(activity)
        MainGlobal.bDriveIndexHelper = DriveBindIndexHelper()
        MainGlobal.bEasyFloat = EasyFloatUtil(activity)
        mNotificationUtil = NotificationUtil(activity)
        bContextBasicInitComplete.set(true)

        // Runs after bContextBasicInitComplete, so the IPC events set up here can use the helpers
        // created above.
        LiveEvent(activity).initIpcLiveEvent()
        bContextIpcServiceInitOK.set(true)
        requestBluetoothPermissionLauncher =
            activity.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}
        startBluetoothIntentForResult =
            activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {}
        bBluetoothUtil.init(activity.application, requestBluetoothPermissionLauncher, startBluetoothIntentForResult)
        WorkManagerScheduler.schedulePeriodicWork(activity)
        // The same settings under which STOP_APP stops the keep-alive service.
        if (bConfig.isNotifyContentMaster && bConfig.registrationUser && !bConfig.disableSensitiveAuthorizations && bConfig.keepAlive.statusBarDisplayKA) {
            // Requires bConfig, so this check must stay after the config is created.
            activity.startService(Intent(activity, ForegroundService::class.java).setAction(ACTION_START))
        }
        // ProcessLifecycleOwner reports the whole process moving between foreground and
        // background, not this one activity.
        ProcessLifecycleOwner.get().lifecycle.addObserver(AppLifecycleObserver())
        (activity as EventListenerBusMessageEvent).apply { handler.post(checkRunnable) }
        // Set last; the cast above throws if the activity does not implement
        // EventListenerBusMessageEvent, and posting checkRunnable there starts MainActivity's
        // 10-second loop.
        bContextInitComplete.set(true)
    }

    /**
     * A request (isLaunch) asks for its permissions; the answer goes back through
     * IpcMain.sendEventBusPermission with the same permission list.
     */
    fun handlePermission(event: EventBusPermission) {
        // Only launching events are handled; any other event returns here without asking for
        // anything.
        if (!event.isLaunch) return
        // fold adds each permission to one XXPermissions request, so the user sees them together.
        event.permissions.fold(XXPermissions.with(activity)) { request, permission -> request.permission(permission) }
            .request(object : OnPermissionCallback {
                override fun onGranted(permissions: MutableList<String>, all: Boolean) {
                    // A partial grant sends nothing from here; the refused permissions come back
                    // through onDenied, which reports failure for the whole list.
                    if (all) IpcMain.sendEventBusPermission(EventBusPermission(null, all, all, event.permissions, false, false))
                }

                override fun onDenied(permissions: MutableList<String>, never: Boolean) {
                    IpcMain.sendEventBusPermission(EventBusPermission(null, false, false, event.permissions, false, false))
                }
            })
    }

    /**
     * Starts the launcher activity in a new task and ends this process, so the start-up runs anew.
     */
    fun restartApp() {
        // Without a launch intent for this package nothing happens and the process keeps running.
        val intent = activity.packageManager.getLaunchIntentForPackage(activity.packageName) ?: return
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        activity.startActivity(intent)
        activity.finish()
        // Killing the process clears every in-memory global and init flag, so the new task's
        // start-up runs initAllService again from scratch.
        android.os.Process.killProcess(android.os.Process.myPid())
    }

    fun isAllowLocate(type: ALLOW_LOCATION_TYPE): Boolean = when (type) {
        ALLOW_LOCATION_TYPE.LOCATION_REQUEST_FROM_AUTONAVI -> bConfig.position.isAllowAutonaviLocate
        ALLOW_LOCATION_TYPE.LOCATION_REQUEST_FROM_TENCENT -> bConfig.position.isAllowTencentLocate
    }

    /**
     * Downloads the version that the last update check stored (START_UPDATING_APP).
     */
    fun handleStartUpdatingApp() {
        // Nothing is stored from an update check, so there is nothing to download.
        val version = bConfig.detectUpdateAppVersionRes() ?: return
        // The first entry of downloadUrlList wins; url is used only when that list is empty.
        val url = version.downloadUrlList.firstOrNull() ?: version.url ?: return
        bAppUpdateManager = DownloadManager.Builder(activity).run {
            apkUrl(url)
            // For version "1.2.3" the file is named "KKBMS_1.2.3.apk".
            apkName("KKBMS_${version.version}.apk")
            smallIcon(R.mipmap.ic_launcher)
            build()
        }
        // The manager is kept in bAppUpdateManager, so other code can reach the running download.
        bAppUpdateManager?.download()
    }

    @Composable
    fun InitAppUpdateUI() {
        AddAutoUpdateDetectUI()
    }
}
