/*
 * Runs one Bluetooth link to an RS485 battery management device for the MAC given at construction:
 * init() builds the link object through reBtConnect() and starts mainWatchdogFun, and the
 * connect-success callback then calls start(). start() sends bursts of query codes, launches one
 * repeating poller per code with a positive interval, and starts watchdogFun. Every parsed-data
 * callback goes through sendDeviceHeartbeat, which stamps mLastTime, and getStagnantTime turns
 * that stamp into seconds of silence. Both watchdogs use that value to choose between reconnecting
 * via reBtConnect, resetting the Bluetooth environment, or stopping. stop() cancels the pollers
 * and the connected watchdog and drops the link object.
 */
package com.cytador.kkbms.assistant.util.ConnectCore

import android.bluetooth.BluetoothGatt
import android.util.Log
import com.bhm.ble.BleManager
import com.bhm.ble.data.BleConnectFailType
import com.bhm.ble.device.BleDevice
import com.elvishew.xlog.XLog
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.ipcChannel.IpcMain
import com.cytador.kkbms.assistant.ipcChannel.STATE_CODE_BMS_DEVICE
import com.cytador.kkbms.assistant.ui.bmsInfo.contBmsPage.SubAuthToken
import com.cytador.kkbms.assistant.util.Shake
import com.cytador.kkbms.assistant.util.diffMacAddress
import com.cytador.kkbms.assistant.util.launchInIOThread
import com.cytador.kkbms.assistant.util.macMask
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.Analog
import unnamed.AnalogC2
import unnamed.SingerThresholds

class Rs485DeviceTask(macAddressInput: String) {
    private var mBmsDevice: Rs485BluetoothUtil? = null
    private var mGatt: BluetoothGatt? = null
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Holds one job per polled code, keyed by the code string; only codes with a positive interval
     * get an entry.
     */
    private var taskJobs: ConcurrentHashMap<String, Job> = ConcurrentHashMap()
    val macAddressStr = macAddressInput
    val device = BmsInfoMainConfig.getDevice(macAddressStr)
    val basedRs485 = device.basedRs485
    private var watchdogScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var watchdogConnectedScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Time in ms of the last parsed data; -1 means nothing has arrived yet, which getStagnantTime
     * reports as -1.
     */
    val mLastTime = AtomicLong(-1L)
    /**
     * Counts every connect failure except AlreadyConnecting and is not reset anywhere in this
     * class.
     */
    val mFailConnectedCount = AtomicLong(0)
    /**
     * Same count as above but reset to 0 on each successful connect; while data is 1 to 10 s old,
     * reBtConnect rebuilds the link only while this is 0.
     */
    val mRetryFailConnectedCount = AtomicLong(0)
    /**
     * Set by the disconnect callback and cleared by start(), so isActive() stays false until the
     * link is started again.
     */
    private val isDisConnected = AtomicBoolean(false)
    /**
     * Becomes true on the first heartbeat and false in stop(); the first loop of mainWatchdogFun
     * waits on it to know data has started flowing.
     */
    private val isWorConnectionValid = AtomicBoolean(false)
    /**
     * Used only to report elapsed time in mainWatchdogFun's log line.
     */
    private val taskStartTime = System.currentTimeMillis()
    /**
     * These flags and UUIDs are read once from the device profile at construction and stay fixed
     * for the life of this task.
     */
    private val isUUIDReadFromRead = this.basedRs485.isUUIDRead
    private val isUUIDReadFromNotify = this.basedRs485.isUUIDReadFromNotify
    private val readServiceUUID = this.basedRs485.readServiceUUID
    private val readSubUUID = this.basedRs485.readSubUUID
    private val writeServiceUUID = this.basedRs485.writeServiceUUID
    private val writeSubUUID = this.basedRs485.writeSubUUID
    /**
     * Chooses the transfer by the device profile: a write followed by a read of the read
     * characteristic when isUUIDRead is set, otherwise a plain write; a null mBmsDevice makes it a
     * no-op.
     */
    private fun send(code: String) {
        if (isUUIDReadFromRead) {
            mBmsDevice?.writeAndRead(writeServiceUUID, writeSubUUID, code, readServiceUUID, readSubUUID, null)
        } else {
            mBmsDevice?.write(writeServiceUUID, writeSubUUID, code, false, null)
        }
    }

    fun sendCommand(command: ByteArray, isForcedWrite: Boolean = false, callBack: ((ByteArray?, Error?) -> Unit)? = null) {
        // Unless forced, nothing is sent and callBack is never called while isSendCommandMutual is
        // set.
        if (!isForcedWrite && BmsInfoMainConfig.isSendCommandMutual.get()) {
            return
        }
        try {
            launchInIOThread {
                // The write is issued on the main thread; a null mBmsDevice or bleDevice throws
                // inside the inner try and reaches callBack as an Error carrying the exception's
                // message.
                withContext(Dispatchers.Main) {
                    try {
                        BleManager.get().writeData(
                            mBmsDevice!!.bleDevice!!,
                            device.basedRs485.writeServiceUUID,
                            device.basedRs485.writeSubUUID,
                            command,
                            null
                        ) {
                            onWriteFail { _, _, _, e ->
                                callBack?.invoke(null, Error(e.message))
                            }
                            onWriteSuccess { _, _, _, data ->
                                callBack?.invoke(data, null)
                            }
                        }
                    } catch (e: Throwable) {
                        callBack?.invoke(null, Error(e.message))
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    fun start() {
        // Cleared first so isActive() can become true again for the watchdog launched at the end.
        isDisConnected.set(false)
        mBmsDevice?.setMtu()
        // A fixed RSSI of 100 stands until the first non-zero onRssi value replaces it.
        BmsInfoMainConfig.bluetoothRssi = 100
        if (isUUIDReadFromNotify) {
            mBmsDevice?.setNotify(readServiceUUID, readSubUUID)
        }

        scope.launch {
            if (BmsInfoMainConfig.device.basedRs485.isNotWrite()) return@launch
            // Sends each loopCode key four times (i = 0..3), 650 ms apart scaled by
            // refActLvlRedMag; e.g. 3 keys give 12 sends over about 7.8 s at a factor of 1.
            for (i in 0..3) {
                for (code in TowerBms485Code.loopCode.keys) {
                    send(code)
                    delay((650 * BmsInfoMainConfig.refActLvlRedMag).toLong())
                }
            }
        }
        scope.launch {
            if (BmsInfoMainConfig.device.basedRs485.isNotWrite()) return@launch
            // Sends each loopCodeAll key once, in reverse order, 1600 ms apart scaled; it runs
            // alongside the burst above.
            for (code in TowerBms485Code.loopCodeAll.keys.toList().reversed()) {
                send(code)
                delay((1600 * BmsInfoMainConfig.refActLvlRedMag).toLong())
            }
        }

        if(!BmsInfoMainConfig.device.basedRs485.isNotWrite()) {
            for ((code, timeout) in TowerBms485Code.loopCodeAll) {
                // a non-positive interval means the code is not polled periodically
                if (timeout <= 0) continue
                taskJobs[code] = scope.launch {
                    // Each periodic poller first waits 7800 ms (scaled), then sends once per
                    // interval; e.g. an interval of 5000 at a factor of 1 sends at 12.8 s, 17.8 s
                    // and so on after start.
                    delay((7800 * BmsInfoMainConfig.refActLvlRedMag).toLong())
                    while (isActive) {
                        delay((timeout * BmsInfoMainConfig.refActLvlRedMag).toLong())
                        send(code)
                    }
                }
            }
        }

        // A cancelled scope cannot launch again, so a fresh one is made when stop() has cancelled
        // the previous one.
        if (!watchdogConnectedScope.isActive) watchdogConnectedScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        watchdogConnectedScope.launch { watchdogFun() }
    }

    fun stop(id: String) {
        XLog.w("stop::BT::<${macAddressStr}>  ID@${id}")
        // Cancelling scope's children ends every poller in taskJobs, so clearing the map afterwards only
        // drops the references.
        scope.coroutineContext.cancelChildren()
        taskJobs.clear()
        mBmsDevice?.disConnect()
        stopWatchdog()
        isWorConnectionValid.set(false)
        // After this, send(), the watchdog's RSSI reads and notify retries do nothing until
        // reBtConnect assigns a new object.
        mBmsDevice = null
    }

    /**
     * watchdogScope, which runs mainWatchdogFun, is cancelled only when bmsBtDisconnectNormal is
     * set; the connected watchdog scope is cancelled whenever it is active.
     */
    private fun stopWatchdog() {
        if (BmsInfoMainConfig.bmsBtDisconnectNormal.get()) {
            if (watchdogScope.isActive) watchdogScope.cancel()
        }
        if (watchdogConnectedScope.isActive) watchdogConnectedScope.cancel()
    }

    /**
     * Receives link events from Rs485BluetoothUtil; each parsed-data callback records a heartbeat
     * and marks the device connected before storing its values.
     */
    private val mCallbackForBT = object : BleRs485DataManagerCallBack() {
        override fun onStateCode(code: STATE_CODE_BMS_DEVICE) {
            IpcMain.sendBmsState(code)
        }

        override fun onStartConnect() {
        }

        override fun onRssi(rssi: Int) {
            // A reading of 0 is dropped and does not count as a heartbeat.
            if (rssi == 0) return
            BmsInfoMainConfig.bluetoothRssi = rssi
            BmsInfoMainConfig.bmsInfoStrings?.putRssiRemote()
            sendDeviceHeartbeat()
            XLog.d("onRssi -> $rssi")
        }

        override fun onConnectSuccess(bleDevice: BleDevice, gatt: BluetoothGatt?) {
            IpcMain.sendBmsState(STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_CONNECTED)
            sendDeviceHeartbeat()
            BmsInfoMainConfig.setBleName(bleDevice.deviceName)
            // Only the first non-null gatt is kept; later connects leave mGatt unchanged.
            if (mGatt == null && gatt != null) mGatt = gatt
            // Resetting this makes reBtConnect again skip rebuilds while data is 1 to 10 s old.
            mRetryFailConnectedCount.set(0)
            Log.d("start", "-----------start()---------------")
            // Polling and the connected watchdog restart on every successful connect, including
            // reconnects.
            start()
        }

        override fun onConnectFail(connectFailType: BleConnectFailType, msg: String) {
            // AlreadyConnecting is ignored, so it neither logs nor raises either failure count.
            if(connectFailType == BleConnectFailType.AlreadyConnecting) return
            XLog.w("onConnectFail <${connectFailType}> ::::>  ${msg}")
            mFailConnectedCount.addAndGet(1L)
            mRetryFailConnectedCount.addAndGet(1L)
        }

        override fun onGattList(gatt: BluetoothGatt) {
            XLog.d("onGattList<Rs485DeviceProbeBluetoothUtil>  size ->   %s", "${gatt.services.size}")
            bConfig.deviceSN = BmsInfoMainConfig.deviceSN
            bConfig.macAddress = BmsInfoMainConfig.macAddress
            bConfig.capacityModel = BmsInfoMainConfig.device.capacityModel
            bConfig.seriesJoin = BmsInfoMainConfig.device.seriesJoin
            if (mGatt == null) mGatt = gatt
        }

        override fun onDisConnected() {
            this@Rs485DeviceTask.isDisConnected.set(true)
            IpcMain.sendBmsState(STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_DISCONNECTED)
        }

        override fun onAnalog(analog: Analog) {
            sendDeviceHeartbeat()
            BmsInfoMainConfig.deviceStatusCode = STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_CONNECTED
            BmsInfoMainConfig.putAnalog(analog)
        }

        override fun onAnalogC2(analog: AnalogC2) {
            // stepNextId is advanced on every AnalogC2 frame.
            SubAuthToken.stepNextId.value += 1
            sendDeviceHeartbeat()
            BmsInfoMainConfig.deviceStatusCode = STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_CONNECTED
            BmsInfoMainConfig.putAnalogC2(analog)
        }

        override fun onSwitching(switching: List<String>) {
            sendDeviceHeartbeat()
            BmsInfoMainConfig.deviceStatusCode = STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_CONNECTED
            BmsInfoMainConfig.putSwitchQuery(switching)
        }

        override fun onDeviceSn(deviceSn: String) {
            sendDeviceHeartbeat()
            BmsInfoMainConfig.deviceStatusCode = STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_CONNECTED
            BmsInfoMainConfig.putBatteryDeviceSN(deviceSn)
        }

        override fun onCellCapacities(input: Pair<Double, Double>) {
            sendDeviceHeartbeat()
            BmsInfoMainConfig.deviceStatusCode = STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_CONNECTED
            BmsInfoMainConfig.device.cellChargeCapacity = input.first
            BmsInfoMainConfig.device.cellDischargeCapacity = input.second
        }

        // Only the heartbeat and connected state are recorded; the thresholds are not stored here.
        override fun onSingerThresholds(input: SingerThresholds, isUpdate: Boolean) {
            sendDeviceHeartbeat()
            BmsInfoMainConfig.deviceStatusCode = STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_CONNECTED
        }
    }

    /**
     * Returns -1 before any data, 0 when the last data is at most 1 s old, otherwise whole seconds
     * since it, truncated; e.g. 3500 ms gives 3 and 1000 ms gives 0.
     */
    fun getStagnantTime(): Long {
        if(mLastTime.get() <= 1) return -1
        val timeDifference = System.currentTimeMillis() - mLastTime.get()
        if (timeDifference <= 1000) return 0
        return timeDifference / 1000
    }

    /**
     * True while diffMacAddress returns true for the configured MAC and this task's MAC and
     * bmsBtDisconnectNormal is unset; both loops of mainWatchdogFun run on it.
     */
    fun isDisconnectNormal(): Boolean {
        // 主动断开，停止工作
        return (diffMacAddress(BmsInfoMainConfig.macAddress, macAddressStr) && !BmsInfoMainConfig.bmsBtDisconnectNormal.get())
    }

    /**
     * watchdogFun keeps polling only while all three hold; stop(), the disconnect callback or the
     * global flag each end it.
     */
    fun isActive(): Boolean {
        // 主动断开，停止工作
        return (watchdogConnectedScope.isActive && !BmsInfoMainConfig.bmsBtDisconnectNormal.get() && !isDisConnected.get())
    }

    private fun sendDeviceHeartbeat() {
        // The gap is measured before mLastTime is overwritten, so it is the silence that this data
        // ended.
        val timeDifference = getStagnantTime()
        mLastTime.set(System.currentTimeMillis())
        if (!isWorConnectionValid.get()) isWorConnectionValid.set(true)
        // Forwarded only when that gap was 2 to 5 whole seconds; e.g. 3.2 s gives 3 and forwards,
        // 0.8 s gives 0 and does not, and the -1 of the first data does not.
        if ((timeDifference in 2..5)) {
            bConfig.sendDeviceHeartbeat()
        }
    }

    // Polls RSSI while connected, then reconnects or stops once the data stalls
    private suspend fun watchdogFun() {
        while (isActive()) {
            mBmsDevice?.readRssi()
            // When the profile uses notify but the link reports it not set, notify is requested
            // again on every pass, 3700 ms apart scaled.
            if (isUUIDReadFromNotify &&
                mBmsDevice != null && !mBmsDevice!!.isSetNotifyOK
            ) {
                mBmsDevice?.setNotify(readServiceUUID, readSubUUID)
            }
            delay(3700L * BmsInfoMainConfig.refActLvlRedMag)
        }
        XLog.i("isActive [break] -> ${macMask(macAddressStr)}")
        // Unless the normal-disconnect flag is set, the state becomes reconnecting before the
        // grace period.
        if (!BmsInfoMainConfig.bmsBtDisconnectNormal.get()) {
            BmsInfoMainConfig.deviceStatusCode = STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_RECONNECTING
            BmsInfoMainConfig.bmsInfoStrings?.putNavRemote()
        }
        BmsInfoMainConfig.detectionDeviceHeartbeat(macAddressStr)
        XLog.e("watchdogFun::@${macMask(macAddressStr)}  状态失活  ${getStagnantTime()} S")

        // Grace period of 31 checks 1200 ms apart at a factor of 1, about 37 s; silence of 15 s
        // (scaled) triggers reBtConnect and ends this watchdog, while data that never arrived
        // gives -1 and falls through to stop().
        for ( i in 0..30L * BmsInfoMainConfig.refActLvlRedMag ) {
            if (getStagnantTime() >= 15L * BmsInfoMainConfig.refActLvlRedMag) {
                reBtConnect()
                XLog.e("watchdogFun::@${macMask(macAddressStr)}  更新数据停滞  ${getStagnantTime()} S")
                // The environment is also reset when the silence is at least 25 s and a multiple
                // of 5, e.g. at 25 or 30 s but not at 27 s.
                if (getStagnantTime() >= 25 && getStagnantTime() % 5 == 0L) {
                    BmsInfoMainConfig.resetBleEnvGeneral()
                }
                return
            }
            delay(1200L * BmsInfoMainConfig.refActLvlRedMag)
        }
        // Reached when no stall was seen in the grace period; stop() also cancels the scope this
        // coroutine runs in.
        stop("watchdogFun END")
    }

    // Waits for the first data, then watches for stalled data and stalled reads after writes
    private suspend fun mainWatchdogFun() {
        // 超时第几次了
        var timeoutCount = 0
        // 已等待的毫秒数
        var waitedMs = 0
        // 连接超时
        while (isDisconnectNormal() && !isWorConnectionValid.get()) {
            // Whole seconds waited, counted in 200 ms steps; timeoutCount starts counting after 15 s, that
            // is after 75 polls.
            val sp = (waitedMs / 1000)
            if (sp >= 15) {
                // The reset fires at exactly 25 s, 30 s, 35 s and so on, because waitedMs grows by
                // 200 and so lands on each multiple of 5000.
                if (sp >= 25 && waitedMs % 5000 == 0) {
                    XLog.w("BT::${macMask(macAddressStr)} 连接超时 ->  $sp s  已发起重连")
                    BmsInfoMainConfig.resetBleEnvGeneral()
                }
                timeoutCount += 1
            }
            delay(200L)
            waitedMs += 200
        }

        XLog.w(
            when {
                !isDisconnectNormal() -> "BT::${macMask(macAddressStr)} 更新开始 -> awit ${System.currentTimeMillis() - taskStartTime} ms"
                else -> "BT::${macMask(macAddressStr)} 用户已取消 -> awit ${System.currentTimeMillis() - taskStartTime} ms"
            }
        )
        // One RSSI read is requested once the first phase ends.
        mBmsDevice?.readRssi()
        var readStallSeconds = 0L
        // The second phase runs until isDisconnectNormal() turns false or a read stall returns
        // below.
        while (isDisconnectNormal()) {
            val lastReadTime = mBmsDevice?.lastReadDataSuccessTime?.get() ?: 0L
            val lastWriteTime = mBmsDevice?.lastWriteDataSuccessTime?.get() ?: 0L
            val timeLight = (25L * BmsInfoMainConfig.refActLvlRedMag)
            // Acts when the silence is a whole multiple of 25 s (scaled), e.g. 25 s or 50 s at a
            // factor of 1.
            if (getStagnantTime() > 1 && getStagnantTime() % timeLight == 0L) {
                XLog.e("watchdogFun::@${macMask(macAddressStr)}  更新数据停滞  ${getStagnantTime()} S")
                if (getStagnantTime() >= 25L && getStagnantTime() % 5L == 0L) {
                    BmsInfoMainConfig.resetBleEnvGeneral()
                }
                reBtConnect()
            }
            // The read and write times were sampled before this delay, so the comparison below
            // uses values up to one interval old.
            delay(bConfig.reconnectionIntervalTime * BmsInfoMainConfig.refActLvlRedMag)
            // Gap in ms between the last successful read and write; when lastReadTime is 0 the
            // result is -lastWriteTime, which is zero or negative and meets neither threshold
            // below.
            val timeDifference = if (lastReadTime != 0L && lastReadTime < lastWriteTime) lastWriteTime - lastReadTime else lastReadTime - lastWriteTime
            // The stall checks are skipped only when both times are non-zero and within 10 s of
            // each other.
            if (lastWriteTime != 0L && lastReadTime != 0L && timeDifference <= 10000) continue
            readStallSeconds = timeDifference / 1000

            // At a factor of 1, a write at 80000 and a read at 10000 give 70 s, a global reset and
            // return; a 30000 gap gives 30 s, a general reset and return; 15000 gives 15 s and the
            // loop goes on.
            if(readStallSeconds >= 60L * BmsInfoMainConfig.refActLvlRedMag) {
                IpcMain.sendBmsBleDeviceResetGlobal()
                XLog.e("watchdogFun::@${macMask(macAddressStr)}  写入后数据读取停滞  $readStallSeconds S")
                BmsInfoMainConfig.resetBleEnvGeneralGlobal()
                return
            }

            if(readStallSeconds >= 20L * BmsInfoMainConfig.refActLvlRedMag) {
                XLog.e("watchdogFun::@${macMask(macAddressStr)}  写入后数据读取停滞  $readStallSeconds S")
                BmsInfoMainConfig.resetBleEnvGeneral()
                return
            }
        }
    }

    fun reBtConnect() {
        // The whole rebuild is gated by Shake.isset with a key per MAC and 10500L, so calls from
        // both watchdogs and the grace loop share one gate.
        if(!Shake.isset("reBtConnect -> $macAddressStr", 10500L)) {
            val timeDifference = getStagnantTime()
            // Rebuilds when the data is not 1 to 10 s old, or no connect has failed since the last
            // success; e.g. 5 s of silence with one retry failure skips, while -1 (no data yet) or
            // 15 s proceeds.
            if (!(1 <= timeDifference && timeDifference < 11) || mRetryFailConnectedCount.get() < 1L) {
                if (mBmsDevice != null) {
                    mBmsDevice?.disConnect()
                    // stop() cancels this task's polls and link watchdog scope and clears
                    // mBmsDevice before the new link object is made.
                    stop("reBtConnect")
                }
                BmsInfoMainConfig.deviceStatusCode = STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_RECONNECTING
                BmsInfoMainConfig.bmsInfoStrings?.putNavRemote()
                // The new object reports through mCallbackForBT, whose onConnectSuccess calls
                // start().
                mBmsDevice = Rs485BluetoothUtil(macAddressStr, mCallbackForBT)
            }
        }
    }

    /**
     * Builds the first link and starts mainWatchdogFun in watchdogScope, which stop() cancels only
     * when bmsBtDisconnectNormal is set.
     */
    fun init() {
        reBtConnect()
        watchdogScope.launch { mainWatchdogFun() }
    }
}
