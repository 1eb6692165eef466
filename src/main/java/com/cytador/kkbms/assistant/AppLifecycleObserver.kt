/*
 * Tracks whether the app is visible by reacting to lifecycle start and stop events and writing the
 * result into shared flags in Config. On start it records the time, may warn about Bluetooth and
 * sends a detection permission over IPC, then restores UI refresh after 150 ms; on stop it
 * disables refresh and may stop the app.
 */
package com.cytador.kkbms.assistant

import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.hjq.toast.Toaster
import com.cytador.kkbms.assistant.ipcChannel.IpcMain
import com.cytador.kkbms.assistant.ui.updateIfChangedRemote
import com.cytador.kkbms.assistant.util.Shake
import com.cytador.kkbms.assistant.util.ConnectCore.isBluetoothEnabled
import java.util.Timer
import java.util.TimerTask

class AppLifecycleObserver  : LifecycleObserver  {
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onMoveToForeground() {
        Log.d("AppEvent","onMoveToForeground")
        Config.appForeground.set(true)
        Config.lastAppForegroundTime.set(System.currentTimeMillis())
        // The toast appears only once processStartDuration has reached 30, so an early start shows
        // no warning.
        if(!isBluetoothEnabled() && bConfig.processStartDuration >= 30){
            Toaster.show("蓝牙开关已关闭，请手动开启")
        }
        IpcMain.sendBleDetectionPermission()
        bConfig.frontDeskStartTime = SystemClock.elapsedRealtime()

        // Re-enable UI refresh shortly after returning to the foreground and hint at connection trouble if stalled
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                // Cancelling inside run ends the Timer's thread, making this a one-shot task.
                timer.cancel()
                Config.appUIRefreshPermission.set(true)
                if (!Config.isEnsureBluetoothPermissions.get() && bConfig.processStartDuration >= 30 && !BmsInfoMainConfig.device.isDeviceNotBasedBluetooth) {
                    if (BmsInfoMainConfig.stagnantTime >= 60)
                        // If bmsInfoStrings is null, the elvis return leaves run without a
                        // message, though refresh permission was already restored.
                        updateIfChangedRemote(BmsInfoMainConfig.bmsInfoStrings?.showDifficultyConnecting ?: return,true)
                }
            }
        },150)
    }


    // APP进入后台
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onMoveToBackground() {
        Log.d("AppEvent","onMoveToBackground")
        Config.lastAppBackTime.set(System.currentTimeMillis())
        Config.appForeground.set(false)
        // This stays false until the delayed task after the next start sets it back.
        Config.appUIRefreshPermission.set(false)
        if(Shake.has("APP::update::check::KEY::forcedUpdate")) {
            IpcMain.appCommand.stopApp()
        }
    }
}
