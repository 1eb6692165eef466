/*
 * Routes event-bus commands to BLE scanning, BMS connection setup and teardown, failure retries,
 * QR scanning, app shutdown, location requests and NFC setup, all as default methods of an
 * interface. Implementers supply the activity, the `dispose` helper and the NFC fields.
 * BT_COMMAND_CODE handlers create and stop connection objects held in shared globals.
 * STATE_CODE_BMS_DEVICE events then decide whether to stop the BMS through IpcMain and, after
 * `reconnectionIntervalTime`, start it again. BmsInfoMainConfig and bConfig hold the state that
 * both paths read and write.
 */
package com.cytador.kkbms.assistant

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.nfc.NfcAdapter
import android.nfc.tech.Ndef
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.activity.ComponentActivity
import com.bhm.ble.BleManager
import com.bhm.ble.attribute.BleOptions
import com.elvishew.xlog.XLog
import com.hjq.permissions.XXPermissions
import com.journeyapps.barcodescanner.CaptureActivity
import com.cytador.kkbms.assistant.MainEventListener.ALLOW_LOCATION_TYPE
import com.cytador.kkbms.assistant.ipcChannel.BT_COMMAND_CODE
import com.cytador.kkbms.assistant.ipcChannel.IpcMain
import com.cytador.kkbms.assistant.ipcChannel.QR_CODE_COMMAND
import com.cytador.kkbms.assistant.ipcChannel.SEND_APP_COMMAND
import com.cytador.kkbms.assistant.ipcChannel.STATE_CODE_BMS_DEVICE
import com.cytador.kkbms.assistant.ipcChannel.STATE_LOOP_BMS_DEVICE
import com.cytador.kkbms.assistant.ipcChannel.isDueFailLoop
import com.cytador.kkbms.assistant.ipcChannel.isFail
import com.cytador.kkbms.assistant.ipcChannel.stateMessage
import com.cytador.kkbms.assistant.service.ForegroundService
import com.cytador.kkbms.assistant.util.ConnectCore.BleDataManager
import com.cytador.kkbms.assistant.util.ConnectCore.OnlyGetBleDeviceInfo
import com.cytador.kkbms.assistant.util.ConnectCore.Rs485BleManager
import com.cytador.kkbms.assistant.util.ConnectCore.Rs485DeviceTask
import com.cytador.kkbms.assistant.util.ConnectCore.connectBleFromRs485
import com.cytador.kkbms.assistant.util.ConnectCore.ensureBluetoothPermissions
import com.cytador.kkbms.assistant.util.Shake
import com.cytador.kkbms.assistant.util.isValidMacAddress
import com.cytador.kkbms.assistant.util.launchInIOThread
import kotlinx.coroutines.delay
import kotlin.system.exitProcess

interface EventListenerBusMessageEvent {
    /**
     * Activity used to build BLE objects, launch intents and finish or kill the app.
     */
    val mContext: ComponentActivity
    /**
     * Handles permission events, service init, restarts and updates, and decides through
     * isAllowLocate which location providers may be queried.
     */
    val dispose: MainEventListener
    /**
     * Set by initNfc together with pendingIntent, filters and techListsArray, which are nullable
     * until then.
     */
    var nfcAdapter: NfcAdapter
    var pendingIntent: PendingIntent?
    var filters: Array<IntentFilter>?
    var techListsArray: Array<Array<String>>?
    val handler: Handler
    val checkRunnable :Runnable

    /**
     * Sets up the BleManager singleton with a 500-byte MTU, scanning that stops when a connect
     * starts, and retry count and interval taken from bConfig. The connect timeout is
     * `bmsBackgroundConnectionTimedout` minutes converted by MINUTE; for example, 5 gives 5 *
     * MINUTE. Any exception is logged and swallowed, so the INIT command never throws out of the
     * dispatcher.
     */
    private fun initBhmBleManager(){
        try {
            BleManager.get().init(
                mContext.application,
                BleOptions.builder()
                    .setMtu(500)
                    .setStopScanWhenStartConnect(true)
                    .setConnectRetryCountAndInterval(
                        bConfig.failedRetriesNumber,
                        bConfig.reconnectionIntervalTime
                    )
                    .setConnectMillisTimeOut(
                        bConfig.bmsBackgroundConnectionTimedout * MINUTE
                    )
                    .setEnableLog(false).build()
            )
        } catch (ep: Exception) {
            XLog.e(
                "initBhmBleManager", ep.message.toString()
            )
        }

    }

    /**
     * Dispatches one Bluetooth command, then refreshes the active-status check for every command
     * except STOP, RESET and INIT_BMS_BHM_BLE_MANAGER.
     */
    fun onMessageEvent(event: BT_COMMAND_CODE, activity: Activity) {
        when (event) {
            BT_COMMAND_CODE.BT_SCAN_START -> {
                XLog.d("BT_COMMAND_CODE", "开始扫描设备");
                //开始扫描设备
                bBluetoothUtil.startScan()
                // The atomic flag is for non-UI code and the observable value drives the UI; both
                // are set together so they never disagree.
                BmsInfoMainConfig.scanningWork.set(true)
                BmsInfoMainConfig.isScanningUiWorkIng.value = true
            }

            BT_COMMAND_CODE.BT_SCAN_STOP -> {
                XLog.d("BT_COMMAND_CODE", "停止扫描设备");
                //停止扫描设备
                bBluetoothUtil.stopScan()
                BmsInfoMainConfig.scanningWork.set(false)
                BmsInfoMainConfig.isScanningUiWorkIng.value = false
            }

            BT_COMMAND_CODE.BT_BMS_BROADCAST_PACKAGE -> {
                Log.d("BT_COMMAND_CODE", "获取广播包")
                // The reader is created once and kept. Each request reconnects it to the current
                // macAddress, reads RSSI, and a coroutine stops it after 3000 ms. The reference is
                // not cleared, so the next request reuses the same instance.
                if (bBmsOnlyGetBleDeviceInfo == null) {
                    bBmsOnlyGetBleDeviceInfo = OnlyGetBleDeviceInfo(mContext)
                }
                bBmsOnlyGetBleDeviceInfo?.connect(BmsInfoMainConfig.macAddress)
                bBmsOnlyGetBleDeviceInfo?.readRssiInfo()
                // 3秒后停止读取
                launchInIOThread {
                    delay(3000)
                    bBmsOnlyGetBleDeviceInfo?.stop()
                }
            }

            BT_COMMAND_CODE.INIT_BMS_BHM_BLE_MANAGER -> {
                // 初始化BHM蓝牙
                XLog.i("INIT_BMS_BHM_BLE_MANAGER -> ", "正在初始化蓝牙模块(BHM)");
                initBhmBleManager()
            }

            // Skipped in no-connect debug mode or when the MAC fails validation. nRF models create
            // the manager once and replace it only when the global stagnantTime exceeds 180. Other
            // models create and init an Rs485DeviceTask once, then call reBtConnect only when both
            // the task's stagnant time and the global one exceed 20. For example, task 25 with
            // global 15 does nothing.
            BT_COMMAND_CODE.BT_BMS_START_FORM_RS485 ->{
                val address = BmsInfoMainConfig.macAddress
                if ((bConfig._debug._DEBUG_NO_BMS_CONNECT).not()) {
                    if (isValidMacAddress(address)) {
                        if (bConfig.isDeviceModelForNFR){ //N蓝牙接入(并创建蓝牙管理器)
                            if (bBmsRs485BleManager == null){
                                bBmsRs485BleManager = Rs485BleManager(mContext,address)
                                connectBleFromRs485(mContext,address)
                            }else if (BmsInfoMainConfig.stagnantTime > 180){
                                // The old manager is stopped before the reference is replaced, so
                                // its connection is released before the new one starts.
                                bBmsRs485BleManager?.stop()
                                bBmsRs485BleManager = null
                                bBmsRs485BleManager = Rs485BleManager(mContext,address)
                                connectBleFromRs485(mContext,address)
                            }
                        } else if (bBmsRs485Device == null) {
                            bBmsRs485Device = Rs485DeviceTask(address)
                            bBmsRs485Device?.init()
                        } else if ((bBmsRs485Device?.getStagnantTime() ?: 0L) > 20L) {
                            if (BmsInfoMainConfig.stagnantTime > 20L) {
                                bBmsRs485Device?.reBtConnect()
                            }
                        }
                    }
                }
            }

            BT_COMMAND_CODE.BT_BMS_START -> {
                // Skips the start if a manager already works on this MAC, so one device never gets
                // two connections. Otherwise a fresh BleDataManager replaces whatever
                // bBmsDeviceRequestUtil held.
                if (BleDataManager.isWorkMacAddress(BmsInfoMainConfig.macAddress).not() && (bConfig._debug._DEBUG_NO_BMS_CONNECT).not()) {
                    bBmsDeviceRequestUtil = BleDataManager()
                    bBmsDeviceRequestUtil!!.start(
                        BmsInfoMainConfig.macAddress,
                        BmsInfoMainConfig.deviceSN,
                        callback = bleDataManagerCallBack()
                    )
                }
            }

            BT_COMMAND_CODE.BT_BMS_RESET -> {
                BmsInfoMainConfig.resetBleEnvGeneral()
            }

            BT_COMMAND_CODE.BT_PERMISSION_DETECTION -> {
                // Stores the result so other code can read the permission state without asking
                // again.
                Config.isEnsureBluetoothPermissions.set(ensureBluetoothPermissions(activity))
            }

            BT_COMMAND_CODE.BT_BMS_RESET_GLOBAL -> {
                BmsInfoMainConfig.resetBleEnvGeneralGlobal()
            }

            // Each of the three connection holders is stopped and then nulled on its own, so the
            // next start command builds a new instance instead of reusing a stopped one.
            BT_COMMAND_CODE.BT_BMS_STOP -> {
                if (bBmsDeviceRequestUtil != null) {
                    bBmsDeviceRequestUtil?.stop("BT_BMS_STOP EventListener")
                    bBmsDeviceRequestUtil = null
                    XLog.d("BT_COMMAND_CODE<Tower> ->  连接BMS已销毁")
                }

                if ((bBmsRs485Device != null)) {
                    bBmsRs485Device?.stop("BT_BMS_STOP EventListener")
                    bBmsRs485Device = null
                    XLog.d("BT_COMMAND_CODE<Rs485> ->  连接BMS已销毁")
                }

                if ((bBmsRs485BleManager != null)) {
                    bBmsRs485BleManager?.stop()
                    bBmsRs485BleManager = null
                    XLog.d("BT_COMMAND_CODE<RS485_nRF> ->  连接BMS已销毁")
                }
            }
        }

        arrayListOf(
            BT_COMMAND_CODE.BT_BMS_STOP,
            BT_COMMAND_CODE.BT_BMS_RESET,
            BT_COMMAND_CODE.INIT_BMS_BHM_BLE_MANAGER
        ).let { it ->
            if (it.contains(event).not()) {
                BmsInfoMainConfig.detectBleDeviceActiveStatus()
            }
        }
    }

    /**
     * Handles a status code reported by a connection. RS485 devices only record the code and push
     * the nav data, with no retry logic. For BLE, fail-loop codes and SYNC_IS_PAUSED stop the BMS
     * and schedule a retry. Any other code ends the loop and clears the failure counter.
     */
    fun onMessageEvent(event: STATE_CODE_BMS_DEVICE) {
        if (BmsInfoMainConfig.device.isDeviceBasedRS485) {
            BmsInfoMainConfig.deviceStatusCode = event
            BmsInfoMainConfig.bmsInfoStrings?.putNavRemote()
            return
        }
        BmsInfoMainConfig.deviceStatusCode = event
        BmsInfoMainConfig.detectBleDeviceActiveStatus(stateMessage(event))
        if ((event.isFail() && event.isDueFailLoop()) || event == STATE_CODE_BMS_DEVICE.BMS_DEVICE_SYNC_IS_PAUSED) {
            Log.e(
                "STATE_CODE_BMS_DEVICE", "因[${stateMessage(event)}]错误强制中断 ($event)"
            )
            //停止蓝牙任务
            IpcMain.stopBms()

            // A retry count of 0 disables retries; the return also skips the putNavRemote call at
            // the end of the method.
            if (bConfig.failedRetriesNumber == 0) {
                XLog.e("failedRetriesNumber: %s", "重试被禁用 failedRetriesNumber==0  不进行重试");
                return
            }

            // Runs on the main looper after `reconnectionIntervalTime` ms. The checks run in this
            // order: background timeout, Bluetooth disabled (checked through the fastble
            // BleManager), normal disconnect, retry limit, background sync permission.
            Handler(Looper.getMainLooper()).postDelayed({
                Log.d("Handler", "Handler(Looper.getMainLooper()).postDelayed({")
                // The retry is dropped only when all of these hold: the app is in the background,
                // lastAppBackTime is at least 10000, the timeout is under 1000000 minutes, and now
                // is later than lastAppBackTime plus the timeout in minutes. For example, a
                // timeout of 5 gives a 300000 ms window.
                if (Config.appForeground.get().not()
                        .and((Config.lastAppBackTime.get() >= 10 * 1000L))
                        .and(((bConfig.bmsBackgroundConnectionTimedout < 1000000)))
                        .and((Config.lastAppBackTime.get() + (bConfig.bmsBackgroundConnectionTimedout * MINUTE)) < System.currentTimeMillis())
                ) {
                    XLog.d("bmsBackgroundConnectionTimedout: %s", "后台执行超时")
                    return@postDelayed
                }
                if (com.clj.fastble.BleManager.getInstance().isBlueEnable.not()) {
                    IpcMain.sendBmsState(STATE_CODE_BMS_DEVICE.BLUETOOTH_IS_DISABLED)
                    XLog.d("BLUETOOTH_IS_DISABLED: %s", "isBlueEnable 未启用")
                    return@postDelayed
                }
                if (BmsInfoMainConfig.bmsBtDisconnectNormal.get()) {
                    XLog.d("BmsBtDisconnectNormal: %s", "正常退出")
                    return@postDelayed
                }

                // The counter is incremented before the compare. With `failedRetriesNumber` 3,
                // restarts happen after failures 1 and 2, and the third failure reaches 3 >= 3 and
                // gives up.
                if (BmsInfoMainConfig.consecutiveFailuresLen.addAndGet(1) >= bConfig.failedRetriesNumber) {
                    XLog.e("failedRetriesNumber: %s", "重试次数已达上限 不再进行重试");
                    // Setting the normal-disconnect flag makes any retry still queued exit at the
                    // check above.
                    BmsInfoMainConfig.bmsBtDisconnectNormal.set(true)
                    IpcMain.stopBms()
                    return@postDelayed
                }

                // In the background, a restart happens only if background sync is allowed;
                // otherwise the paused state is reported and this attempt is skipped.
                if (Config.appForeground.get().not()) {
                    if (bConfig.synchronizationAllowedBackground.not()) {
                        IpcMain.sendBmsState(STATE_CODE_BMS_DEVICE.BMS_DEVICE_SYNC_IS_PAUSED)
                        XLog.d("STATE_CODE_BMS_DEVICE: %s", "跳过本次 进入下一次重试")
                        return@postDelayed
                    }
                    XLog.d("STATE_CODE_BMS_DEVICE: %s", "BT_BMS_START 进入下一次重试")
                    BmsInfoMainConfig.detectBleDeviceActiveStatus()
                }

                XLog.d("STATE_CODE_BMS_DEVICE: %s", "IpcMain.startBms");

                IpcMain.startBms()
            }, bConfig.reconnectionIntervalTime)
        } else {
            XLog.d("LOOPEND 因[${stateMessage(event)}]错误 已结束 ($event)")
            // Resetting here makes a later run of failures count from zero again.
            BmsInfoMainConfig.consecutiveFailuresLen.set(0)
        }
        BmsInfoMainConfig.bmsInfoStrings?.putNavRemote()
    }


    /**
     * START opens the barcode CaptureActivity through qrCodeLauncher, and nothing happens if that
     * launcher is null. END is accepted and ignored.
     */
    fun onMessageEvent(event: QR_CODE_COMMAND) {
        when (event) {
            QR_CODE_COMMAND.SCAN_QR_CODE_START -> {
                val intent = Intent(mContext, CaptureActivity::class.java)
                qrCodeLauncher?.launch(intent)
            }

            QR_CODE_COMMAND.SCAN_QR_CODE_END -> {}
        }
    }

    fun onMessageEvent(event: EventBusPermission) {
        dispose.handlePermission(event)
    }

    /**
     * STOP_APP first sends the user to the home screen and ignores any failure there. Because
     * `.and` evaluates all its operands, getAndSet marks the service flag as true on every call,
     * even when the other conditions are false. Only the first call, and only with all four config
     * conditions true, stops ForegroundService and waits 500 ms before finishing. Otherwise the
     * app finishes and exits at once.
     */
    fun onMessageEvent(e: SEND_APP_COMMAND) {
        when(e) {
            SEND_APP_COMMAND.STOP_APP -> {
                try {
                    try {
                        Intent(Intent.ACTION_MAIN).apply {
                            addCategory(Intent.CATEGORY_HOME)
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            mContext.startActivity(
                                this
                            )
                        }
                    }catch (_: Throwable){}
                    if (bContextForegroundServiceIntentInitOK.getAndSet(true).not().and(bConfig.isNotifyContentMaster).and(bConfig.registrationUser).and(bConfig.disableSensitiveAuthorizations.not()).and(bConfig.keepAlive.statusBarDisplayKA)) {
                        ForegroundService.Stop(mContext)
                        Handler(Looper.getMainLooper()).postDelayed({
                            mContext.finish()
                            mContext.finishAffinity()
                            // killProcess ends the process through the platform, and exitProcess
                            // then exits the JVM in case that call returns.
                            android.os.Process.killProcess(android.os.Process.myPid())
                            exitProcess(status = 0)
                        },500)
                    } else {
                        mContext.finish()
                        mContext.finishAffinity()
                        android.os.Process.killProcess(android.os.Process.myPid())
                        exitProcess(status = 0)
                    }
                } catch (_: Throwable) {
                }
            }

            // START_INIT, RESTART_APP and START_UPDATING_APP are handed to dispose, and
            // START_PERMISSION_ACTIVITY opens the permission settings screen through
            // XXPermissions.
            SEND_APP_COMMAND.START_INIT -> dispose.initAllService()
            SEND_APP_COMMAND.RESTART_APP -> dispose.restartApp()
            SEND_APP_COMMAND.START_PERMISSION_ACTIVITY -> XXPermissions.startPermissionActivity(
                mContext.applicationContext
            )

            SEND_APP_COMMAND.START_POSITIONING_NOW -> {
                // Queries all three providers with the second argument true, with no throttle and
                // no isAllowLocate check. Each result is appended to the location history as it
                // arrives.
                bLocationHelper.getAMapLocation(bConfig.locationBatchId, true) {
                    BmsInfoMainConfig.putLocationHistory(it)
                }
                bLocationHelper.getTencentLocation(bConfig.locationBatchId, true) {
                    BmsInfoMainConfig.putLocationHistory(it)
                }
                bLocationHelper.getGPSLocation(bConfig.locationBatchId, true) {
                    BmsInfoMainConfig.putLocationHistory(it)
                }
            }


            SEND_APP_COMMAND.START_POSITIONING -> {
                // Outdoor-worker mode asks the two providers allowed by isAllowLocate on every
                // event, with no throttle. Neither branch of START_POSITIONING requests the GPS
                // provider.
                if (bConfig.isOutdoorWorkerMode) {
                    // 户外工作者模式
                    if (dispose.isAllowLocate(ALLOW_LOCATION_TYPE.LOCATION_REQUEST_FROM_AUTONAVI)
                    ) bLocationHelper.getAMapLocation(
                        bConfig.locationBatchId
                    ) {
                        BmsInfoMainConfig.putLocationHistory(it)
                    }
                    if (dispose.isAllowLocate(ALLOW_LOCATION_TYPE.LOCATION_REQUEST_FROM_TENCENT)
                    ) bLocationHelper.getTencentLocation(
                        bConfig.locationBatchId
                    ) {
                        BmsInfoMainConfig.putLocationHistory(it)
                    }
                } else {
                    // Outside outdoor-worker mode, requests are throttled per key by
                    // positioningLeastInterval. A provider is queried only when isAllowLocate
                    // returns true for it.
                    if (!Shake.isset(
                            "SEND_APP_COMMAND.START_POSITIONING", bConfig.position.positioningLeastInterval
                        )
                    ) {
                        if (dispose.isAllowLocate(ALLOW_LOCATION_TYPE.LOCATION_REQUEST_FROM_AUTONAVI)
                        ) bLocationHelper.getAMapLocation(
                            bConfig.locationBatchId
                        ) {
                            BmsInfoMainConfig.putLocationHistory(it)
                        }
                        if (dispose.isAllowLocate(ALLOW_LOCATION_TYPE.LOCATION_REQUEST_FROM_TENCENT)
                        ) bLocationHelper.getTencentLocation(
                            bConfig.locationBatchId
                        ) {
                            BmsInfoMainConfig.putLocationHistory(it)
                        }
                    }

                }
            }

            SEND_APP_COMMAND.START_UPDATING_APP -> dispose.handleStartUpdatingApp()
            else -> {}
        }

    }

    /**
     * Prepares the parameters for NFC foreground dispatch. The PendingIntent targets the runtime
     * class of the implementing object with SINGLE_TOP and request code 0. FLAG_MUTABLE lets the
     * system add the tag extras to that intent.
     */
    fun initNfc() {
        try {
            nfcAdapter = NfcAdapter.getDefaultAdapter(mContext)
            pendingIntent = PendingIntent.getActivity(
                mContext,
                0,
                Intent(mContext, this::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_MUTABLE
            )
            val ndef = IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED) // 设置action
            try {
                ndef.addDataType("*/*")
            } catch (e: IntentFilter.MalformedMimeTypeException) {
                e.printStackTrace()
            }
            // The tech list names Ndef, so only tags that support the Ndef technology match. Any
            // Throwable in this method is swallowed, and fields not yet assigned keep their
            // previous values.
            filters = arrayOf(ndef) // 设置过滤器
            techListsArray =
                arrayOf(arrayOf(Ndef::class.java.name)) // 进行数组过滤  该地址要与标签支持类型一致
        }catch (_: Throwable){}
    }

    fun onMessageEvent(event: STATE_LOOP_BMS_DEVICE) {
        // 暂时无用
    }
}
