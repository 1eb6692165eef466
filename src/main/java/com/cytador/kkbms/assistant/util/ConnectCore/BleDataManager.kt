/*
 * Manages one BLE session with a BMS device through the FastBle BleManager and reports state, RSSI
 * and data to a BleDataManagerCallBack. start reserves the MAC in a table of ten slots shared by
 * every instance. It then runs one coroutine that connects, authenticates by writing to
 * characteristic 8901, optionally reads the 2a00 name, and finally polls the 890x characteristics.
 * A second, parallel coroutine is the watchdog. Every successful read or authentication write
 * refreshes lastTime, and the watchdog stops the session after 30 s of silence, or after 6 s if
 * BleManager no longer lists the MAC. stop cancels the read tasks, disconnects, notifies the
 * callback, frees the MAC slot and ends the watchdog.
 */
package com.cytador.kkbms.assistant.util.ConnectCore

import android.bluetooth.BluetoothGatt
import android.util.Log
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.callback.BleReadCallback
import com.clj.fastble.callback.BleRssiCallback
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.elvishew.xlog.XLog
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.ipcChannel.STATE_CODE_BMS_DEVICE
import com.cytador.kkbms.assistant.util.TimerManager
import com.cytador.kkbms.assistant.util.diffMacAddress
import com.cytador.kkbms.assistant.util.launchInMainThread
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReferenceArray
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class BleDataManager {
    var macAddressStr: String = ""
    var deviceName: String = ""
    /**
     * Pairs of short key and full UUID string; findValueByKey uses the first pair whose key
     * matches. start only adds to this set, so entries from earlier calls remain. An empty set
     * ends the connect coroutine right after connecting.
     */
    var gattList: MutableSet<Pair<String, String>> = mutableSetOf()
    internal var callback: BleDataManagerCallBack? = null
    var bleManager: BleManager? = null
    internal var bleDevice: BleDevice? = null
    internal var gatt: BluetoothGatt? = null
    /**
     * Counts watchdog passes and is never reset; the loop reads RSSI only when the count is a
     * multiple of 5, which is every fifth pass, about every 12.5 s.
     */
    var watchdogFunIndex = 0L

    // 用于存储数据和时间戳的Map
    private val updateValueMap = ConcurrentHashMap<String, ByteArray>()
    /**
     * Time of the last successful read per characteristic UUID; readTasksResult passes the
     * previous value to onUpdateResult as lastTimestamp.
     */
    private val updateTimestampMap = ConcurrentHashMap<String, Long>()
    /**
     * Characteristic UUIDs that have been read successfully at least once, stored in the form
     * findValueByKey returns; add() returning true marks a first read.
     */
    private val updateKeyList = mutableSetOf<String>()
    /**
     * Keys that must all appear in updateKeyList before onCompletion fires; they must be given in
     * the same full form findValueByKey returns, or they never match.
     */
    private val completionKeys = mutableSetOf<String>()
    var bluetoothConfirmDisconnect = AtomicBoolean(false)  // 蓝牙主动断开
    /**
     * Set once completion is reached; after that, each read task ends its three quick initial
     * reads early.
     */
    var isComplete = AtomicBoolean(false)  // 是否首次取数据完毕标记
    var isCompleteLoop = AtomicBoolean(false)  // 首次取数据完毕标记循环

    // 蓝牙开始断开状态 0:未操作 1:执行断连动作 3:回调了已断连的函数
    private var bluetoothStartDisconnect = AtomicLong(0L)

    // 协程作用域
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob());
    /**
     * Keyed by short characteristic key; stop clears it only after scope.cancel() has already
     * cancelled the jobs.
     */
    private val taskJobs = ConcurrentHashMap<String, Job>() // 存储所有任务的Job
    private val getNameService = "1800"
    private val getNameServiceCharacteristic = "2a00"
    /**
     * startDataReadingTasks also uses service 8900 for every 890x characteristic it polls.
     */
    private val AuthenticationService = "8900"
    private val AuthenticationServiceCharacteristic = "8901"
    private val AuthenticationBuff = byteArrayOf(-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1)

    /**
     * Stays -1 until the first successful read or write or the first watchdog check; the watchdog
     * measures silence from this.
     */
    internal var lastTime = AtomicLong(-1L) // 用于接收 收发数据 时间戳

    fun putCompletionKeys(keys: List<String>) {
        completionKeys.addAll(keys)
    }

    fun putCompletionKeys(key: String) {
        completionKeys.add(key)
    }

    /**
     * Matching is exact, so case must agree with the gattList keys; the fallback wraps the key in
     * the Bluetooth base UUID, e.g. "8902" becomes "00008902-0000-1000-8000-00805f9b34fb".
     */
    private fun findValueByKey(key: String): String {
        for ((mapKey, mapValue) in gattList) {
            if (mapKey == key) {
                return mapValue
            }
        }
        return "0000${key}-0000-1000-8000-00805f9b34fb"
    }

    /**
     * Issues a main-thread disconnect for each connected device whose MAC matches, and returns
     * true if at least one was issued. The list is fetched again after each full pass and after
     * each match, and only then does the counter grow. With retries = 5 and no match there are 6
     * fetches and the result is false. Each non-matching device costs 200 ms, and a negative
     * retries value returns false at once.
     */
    suspend fun stopBluetoothMac(macAddressStr: String, retries: Int = 5, sleepTime: Long = 200, failsEndAll: Boolean = false, failsShutdownBluetooth: Boolean = false): Boolean {
        if (retries < 0) return false
        var bool = true
        var numCount = 0
        var iterator = (bleManager?.allConnectedDevice ?: emptyList()).iterator()
        while (true) {
            if (iterator.hasNext()) {
                val device = iterator.next()
                if (!diffMacAddress(macAddressStr, device.mac)) {
                    delay(200)
                    continue
                }
                launchInMainThread {
                    bleManager?.disconnect(device)
                }
                bool = false
            }
            if (numCount == retries) break
            numCount++
            iterator = (bleManager?.allConnectedDevice ?: emptyList()).iterator()
        }
        return !bool
    }

    // 看门狗
    private val watchdogScope = CoroutineScope(Dispatchers.IO + SupervisorJob()); // 使用 SupervisorJob
    /**
     * Loops every 2.5 s. On every fifth pass it reads RSSI. It ends the session on silence and
     * finishes a disconnect that stop has begun. It exits through stopWatchdog or stop.
     */
    private suspend fun watchdogFun(){
        watchdogFunIndex += 1L
        // watchdog 行为1
        if(bluetoothStartDisconnect.get() >= 1L){
            if(stopBluetoothMac(macAddressStr)) {
                bluetoothStartDisconnect.set(3L)
                removeWorkMacAddress(macAddressStr)
            }
        }
        if(!watchdogScope.isActive) return
        delay(2500)
        // connectToDevice waits up to 5000 ms; bleDevice stays null until it succeeds
        if (bleDevice == null) delay(3000)
        while (true){
            // watchdog 终止条件检查
            if (bluetoothConfirmDisconnect.get() || !isWorkMacAddress(macAddressStr) || bleDevice == null || bleManager == null){
                stopWatchdog()
                break
            }
            // watchdog 行为2
            if(watchdogFunIndex % 5 == 0L){
                bleManager?.readRssi(bleDevice, object : BleRssiCallback() {
                    override fun onRssiSuccess(rssi: Int) {
                        callback?.onRssi(rssi)
                    }

                    override fun onRssiFailure(exception: BleException?) {
                    }
                })
            }
            // lastTime is -1 before any traffic, and now minus -1 would exceed 30 s at once; this
            // first pass only seeds it, so the limits count from here.
            if(lastTime.get() < 100){
                lastTime.set(System.currentTimeMillis())
                if(!watchdogScope.isActive) break
                delay(2500)
                continue
            }
            val currentTimeMillis = System.currentTimeMillis()
            // Example: last traffic at t = 10 000 ms and a check at 40 500 ms gives 30 500 > 30
            // 000, so the session stops.
            if(currentTimeMillis - lastTime.get() > 30000){
                stop("30 second timeout")
                break
            }
            // Between 6 s and 30 s of silence the session ends only if the MAC is missing from the
            // connected list; stop runs before the flag is set, so it still disconnects and fires
            // its callbacks.
            if( currentTimeMillis - lastTime.get() > 6000) {
                val isConnected = (bleManager?.allConnectedDevice ?: emptyList()).any { device ->
                    diffMacAddress(macAddressStr, device.mac)
                }
                if (!isConnected) {
                    stop("allConnectedDevice Does not include the current ")
                    bluetoothConfirmDisconnect.set(true)
                    break
                }
            }

            // watchdog 行为1
            watchdogFunIndex += 1L
            if(bluetoothStartDisconnect.get() >= 1L){
                if(stopBluetoothMac(macAddressStr)) {
                    bluetoothStartDisconnect.set(3L)
                    removeWorkMacAddress(macAddressStr)
                }
            }
            if(!watchdogScope.isActive) break
            delay(2500)
        }
    }

    // 使用协程来处理异步操作
    fun start(
        macAddressStr: String, deviceName: String = "N/A", gattList: Set<Pair<String, String>> = mutableSetOf(), // 新的集合
        callback: BleDataManagerCallBack
    ) {
        try {
            // Only 17-character MACs separated by ':' or '-' pass; the slot table strips only ':',
            // so a dash form is stored with its dashes.
            if(macAddressStr.length != 17 || !"^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$".toRegex().containsMatchIn(macAddressStr)) return
            // Returns if any instance already holds this MAC or all ten slots are taken.
            if(!putWorkMacAddress(macAddressStr)) return
            this.macAddressStr = macAddressStr
            this.deviceName = deviceName
            // 添加内容到可变集合
            this.gattList.addAll(gattList)
            val mManager = BleManager.getInstance()
            bleManager = mManager
            // An already connected MAC frees its slot and returns here, without storing the
            // callback or starting the connect and watchdog coroutines.
            if(mManager.isConnected(macAddressStr)) {
                removeWorkMacAddress(macAddressStr)
                return
            }
            this.callback = callback
            callback.onStateCode(STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_CODE_READY)
            // Each step ends the chain when it returns false. The Boolean from get2A00Name is
            // ignored, so polling starts whether or not the name read worked. Cancelling scope in
            // stop cancels whichever step is waiting and runs its invokeOnCancellation handler.
            scope.launch {
                try{
                    if (!connectToDevice()) return@launch
                    if (this@BleDataManager.gattList.isEmpty()) return@launch
                    if (!authenticate()) return@launch
                    get2A00Name()
                    startDataReadingTasks()
                }catch (e:Exception){
                    XLog.e("connectToDevice",e)
                }
            }
            // The watchdog starts at once, in parallel with connecting; its initial 2.5 s wait,
            // plus 3 s while bleDevice is null, outlasts the 5 s connect timeout.
            watchdogScope.launch {
                watchdogFun()
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Resolves when ConnectGattCallback resumes the continuation, or with false after 5000 ms; the
     * callback receives the timer handle so it can clear it.
     */
    private suspend fun connectToDevice(): Boolean =
        suspendCancellableCoroutine { continuation ->
            // 初始化看门狗
            val connectTimeoutWatchdog = TimerManager.setTimeout(5000L) {
                if (continuation.isActive) {
                    continuation.resume(false)
                    callback?.onStateCode(STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_BT_UNKNOWN)
                }
            }

            // With a malformed stored MAC no connect is made, and only the 5000 ms timer resumes
            // the coroutine, with false.
            if(this.macAddressStr.length != 17 || !"^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$".toRegex().containsMatchIn(this.macAddressStr)){
                callback?.onStateCode(STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_UNKNOWN)
                return@suspendCancellableCoroutine
            }
            launchInMainThread {
                bleManager?.connect(macAddressStr, ConnectGattCallback(this@BleDataManager, continuation, connectTimeoutWatchdog, this@BleDataManager))
            }
            // 当协程被取消的时候，断开连接
            continuation.invokeOnCancellation {
                callback?.onDisConnected()
                stop("invokeOnCancellation<connectToDevice>")
                callback?.onStateCode(STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_BT_UNKNOWN)
            }
        }

    // 协程续期和取消
    private suspend fun get2A00Name(): Boolean = suspendCancellableCoroutine { continuation ->
        if(bleManager == null || bleDevice == null || gattList.isEmpty() || bluetoothConfirmDisconnect.get() || !BmsInfoMainConfig.device.isDevice2A00Feature){
            if (continuation.isActive) continuation.resume(false)
            // AUTH_FAIL is reported only when the feature is on and a prerequisite is missing;
            // with the feature off the read is skipped silently.
            if (BmsInfoMainConfig.device.isDevice2A00Feature) callback?.onStateCode(STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_CODE_AUTH_FAIL)
            return@suspendCancellableCoroutine
        }
        // Reads characteristic 2a00 of service 1800, the standard GAP device name, and
        // Get2A00NameCallback resumes the continuation.
        val uuidService = findValueByKey(getNameService)
        val uuidNotify = findValueByKey(getNameServiceCharacteristic)
        callback?.onStateCode(STATE_CODE_BMS_DEVICE.BMS_DEVICE_COMMAND_NAME_UPDATE_ING)
        bleManager?.read(bleDevice!!, uuidService, uuidNotify, Get2A00NameCallback(continuation, this))
    }

    private suspend fun authenticate(): Boolean = suspendCancellableCoroutine { continuation ->
        callback?.onStartAuthentication()
        // 看门狗
        val watchdogForAuthTimeout = TimerManager.setTimeout(2000L) {
            if (continuation.isActive) {
                continuation.resume(false)
                callback?.onAuthenticationFail()
                callback?.onStateCode(STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_CODE_AUTH_FAIL)
            }
        }
        // The timeout is already armed here but stays harmless: once resumed, the continuation is
        // inactive and the timer body does nothing.
        if(bleManager == null || bleDevice == null || gattList.isEmpty() || bluetoothConfirmDisconnect.get()){
            if (continuation.isActive) continuation.resume(false)
            callback?.onAuthenticationFail()
            callback?.onStateCode(STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_CODE_AUTH_FAIL)
            return@suspendCancellableCoroutine
        }
        val uuidService = findValueByKey(AuthenticationService)
        val uuidNotify = findValueByKey(AuthenticationServiceCharacteristic)
        callback?.onStateCode(STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_CODE_AUTH_START)
        bleManager?.write(bleDevice!!, uuidService, uuidNotify, AuthenticationBuff, object : BleWriteCallback() {
            override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray) {
                // A successful write counts as traffic: it sends the heartbeat and refreshes
                // lastTime for the watchdog, even if the timeout already resumed the call.
                bConfig.sendDeviceHeartbeat()
                if(bleDevice!!.rssi < 0) callback?.onRssi(bleDevice!!.rssi.toInt())
                if (continuation.isActive) {
                    continuation.resume(true)
                    callback?.onAuthenticationSuccess()
                    callback?.onStateCode(STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_CODE_AUTH_SUCCESS)
                    TimerManager.clearTimeout(watchdogForAuthTimeout)
                }
                lastTime.set(System.currentTimeMillis())
            }

            override fun onWriteFailure(exception: BleException) {
                if (continuation.isActive) {
                    continuation.resume(false)
                    callback?.onAuthenticationFail()
                    callback?.onStateCode(STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_CODE_AUTH_FAIL)
                    TimerManager.clearTimeout(watchdogForAuthTimeout)
                }
            }
        })
        // 当协程被取消的时候，断开连接
        continuation.invokeOnCancellation {
            callback?.onAuthenticationFail()
            callback?.onStateCode(STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_CODE_AUTH_FAIL)
            stop("invokeOnCancellation<authenticate>")
        }
    }

    /**
     * All reads use the service mapped from 8900. Each task makes up to three quick reads, ending
     * early once isComplete is set. It then polls until scope is cancelled or the disconnect is
     * confirmed.
     */
    private fun startDataReadingTasks() {
        val uuidService = findValueByKey(AuthenticationService)

        callback?.onStateCode(STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_CONNECTED)

        // 连接完成 达到2A00专有协议的特征
        if(bConfig.iswhetherEnableXiaohaMode && BmsInfoMainConfig.device.isDeviceBasedXiaoHa){
            taskJobs[getNameServiceCharacteristic] = scope.launch {
                while (isActive) {
                    if (bluetoothConfirmDisconnect.get()) break
                    delay(2900 + bConfig.refreshIntervalTime)
                    get2A00Name()
                }
            }
            return
        }

        // 8902 循环读取
        taskJobs["8902"] = scope.launch {
            // With refreshIntervalTime 0, reads are issued at about 0.5, 1.0 and 1.5 s, then every
            // 0.5 s; reads are asynchronous, so the delays are not extended by read time.
            for (j in 0 until 3) {
                delay(500) // 初始延迟
                readTasksResult(uuidService, findValueByKey("8902"))
                if (isComplete.get()) break // 提前结束
            }
            while (isActive) {
                // 循环终止条件检查
                if (bluetoothConfirmDisconnect.get()) break
                delay(500 + bConfig.refreshIntervalTime) // 使用动态的刷新间隔
                readTasksResult(uuidService, findValueByKey("8902"))
            }
        }

        // 8909 固定循环
        taskJobs["8909"] = scope.launch {
            // Initial reads are spaced by refreshIntervalTime alone, so with 0 the three are
            // issued without pause; later reads wait 1600 ms plus that value.
            for (j in 0 until 3) {
                delay(bConfig.refreshIntervalTime) // 初始延迟
                readTasksResult(uuidService, findValueByKey("8909"))
                if (isComplete.get()) break
            }
            while (isActive) {
                // 循环终止条件检查
                if (bluetoothConfirmDisconnect.get()) break
                delay(1600 + bConfig.refreshIntervalTime) // 使用动态的刷新间隔
                readTasksResult(uuidService, findValueByKey("8909"))
            }
        }

        // 动态循环
        for (i in 3 until 9) {
            if(i == 7) continue
            taskJobs["890$i"] = scope.launch {
                for (j in 0 until 3) {
                    delay((300 + j * 230).toLong()) // 初始延迟
                    readTasksResult(uuidService, findValueByKey("890$i"))
                    if (isComplete.get()) break
                }
                while (isActive) {
                    // 循环终止条件检查
                    if (bluetoothConfirmDisconnect.get()) break
                    delay((2500 + i * 300).toLong())
                    readTasksResult(uuidService, findValueByKey("890$i"))
                }
            }
        }
    }

    /**
     * Issues one asynchronous read whose result arrives in the callback; a missing manager or
     * device ends the session unless the disconnect is already confirmed, and exceptions are only
     * logged.
     */
    private fun readTasksResult(uuidService: String, uuidNotify: String) {
        try {
            if (bleManager == null || bleDevice == null) {
                if (!bluetoothConfirmDisconnect.get())
                    stop("Abnormal environment <readTasksResult> " +
                            " this.bleManager = ${this.bleManager == null}" +
                            " this.bleDevice = ${this.bleDevice == null}" +
                            "  bluetoothConfirmDisconnect = ${this.bluetoothConfirmDisconnect.get()}")
                return
            }

            bleManager?.read(bleDevice!!, uuidService, uuidNotify, object : BleReadCallback() {
                override fun onReadSuccess(data: ByteArray) {
                    bConfig.sendDeviceHeartbeat()
                    val lastValue = updateValueMap[uuidNotify]
                    // On the first read lastValue is null, so isRedundant is false; afterwards it
                    // is true when the bytes equal the previous value.
                    val isRedundant = lastValue?.contentEquals(data) == true
                    val currentTimeMillis = System.currentTimeMillis()
                    // On the first read lastTimestamp equals currentTimeMillis, so the interval
                    // seen by onUpdateResult is 0.
                    val lastTimestamp = updateTimestampMap[uuidNotify] ?: currentTimeMillis
                    updateValueMap[uuidNotify] = data
                    lastTime.set(currentTimeMillis)
                    updateTimestampMap[uuidNotify] = currentTimeMillis
                    // True only for the first successful read of this UUID, which triggers
                    // onDataCompletion and the completion check.
                    val isNewUpdate = updateKeyList.add(uuidNotify)

                    try{
                        callback?.onUpdateResult(uuidNotify, data, lastValue, isRedundant, currentTimeMillis, lastTimestamp)

                        if (isNewUpdate) {
                            callback?.onDataCompletion(uuidNotify, updateKeyList, updateTimestampMap, updateValueMap)
                            // isMatch is null for an empty key set, or true once every key has
                            // been read. For example, with keys {A, B} and A already read, the
                            // first read of B makes it true.
                            val isMatch = completionKeys.takeIf { it.isNotEmpty() }?.let { keys ->
                                updateKeyList.size >= keys.size && keys.all { updateKeyList.contains(it) }
                            }
                            if(isMatch == true){
                                callback?.onCompletion(updateKeyList, updateTimestampMap, updateValueMap)
                                isComplete.set(true)
                            }
                        }
                        // With no completion keys, every successful read sets isComplete and fires
                        // onCompletion again.
                        if(completionKeys.isEmpty()){
                            isComplete.set(true)
                            callback?.onCompletion(updateKeyList, updateTimestampMap, updateValueMap)
                        }
                        BmsInfoMainConfig.detectBleDeviceActiveStatus()
                    }catch (e:Exception){
                        Log.e("Exception",e.toString())
                    }
                }
                // A failed read leaves lastTime untouched, so repeated failures count as silence
                // for the watchdog.
                override fun onReadFailure(exception: BleException) {
                    callback?.onUpdateResultFail(uuidNotify, exception)
                    BmsInfoMainConfig.detectBleDeviceActiveStatus()
                }
            })
        }catch (e:Exception){
            Log.e("readTasksResult",e.toString())
        }
    }

    /**
     * Called from the watchdog, cancellation handlers and readTasksResult. After the disconnect is
     * confirmed, a call only cancels tasks and sets state 1. scope.cancel() is final, so later
     * launches in scope start already cancelled.
     */
    fun stop(id: String) {
        XLog.w("stop::BT::<${macAddressStr}>  ID@$id")
        // 取消所有任务
        scope.cancel()
        taskJobs.clear()

        bluetoothStartDisconnect.set(1L) //外部调用开始断连
        // cancelScan affects the shared BleManager, so it is skipped while other MACs are
        // registered.
        if (getAllWorkMacAddress().size <= 1) {
            launchInMainThread {
                BleManager.getInstance().cancelScan()
            }
        }

        if (!bluetoothConfirmDisconnect.get()) {
            bleDevice?.let {
                launchInMainThread {
                    bleManager?.disconnect(it)
                }
            }
            var bool = true
            // Up to six passes over the connected list. bool only turns false, so the loop exits
            // early only when the first pass finds no matching device; that also marks the
            // disconnect as confirmed.
            loop@ for (i in 0..5) {
                val device = (bleManager?.allConnectedDevice ?: emptyList()).firstOrNull { bleDevice ->
                    diffMacAddress(macAddressStr, bleDevice.mac)
                }
                if (device != null) {
                    launchInMainThread {
                        bleManager?.disconnect(device)
                    }
                    bool = false
                }
                if(bool){
                    // 当前断连了 退出循环
                    bluetoothConfirmDisconnect.set(true)
                    break@loop
                }
            }

            // 通知回调
            callback?.onStop()
            callback?.onStateCode(STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_DISCONNECTED)
            bluetoothStartDisconnect.set(3L) //蓝牙断连回调结束，取消最后的看门狗
            // Freeing the slot makes isWorkMacAddress false, which also stops the watchdog loop on
            // its next pass.
            removeWorkMacAddress(macAddressStr)
            stopWatchdog()
        }
    }

    /**
     * Cancelling watchdogScope ends the watchdog coroutine at its next suspension, and the scope
     * cannot launch again.
     */
    internal fun stopWatchdog(){
        if(watchdogScope.isActive) watchdogScope.cancel()
    }

    companion object {
        /**
         * Ten slots shared by all instances, holding MACs with ':' removed and upper-cased, e.g.
         * "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF"; a freed slot is set to an empty string and
         * can be reused.
         */
        private val workMacAddressSet = AtomicReferenceArray<String>(10)
        fun isWorkMacAddress(macAddress: String): Boolean {
            val macAddressPatch = macAddress.replace(":", "").uppercase()
            if (macAddressPatch.isEmpty()) return false
            for (i in 0 until workMacAddressSet.length()) {
                if (workMacAddressSet.get(i)?.let { it == macAddressPatch } == true) return true
            }
            return false
        }

        /**
         * Only the first matching slot is cleared; returns true when the MAC is absent afterwards,
         * including when it was never registered.
         */
        fun removeWorkMacAddress(macAddress: String): Boolean {
            val macAddressPatch = macAddress.replace(":", "").uppercase()
            if (macAddressPatch.isEmpty()) return false
            for (i in 0 until workMacAddressSet.length()) {
                if (workMacAddressSet.get(i)?.let { it == macAddressPatch } == true){
                    workMacAddressSet.set(i, "")
                    return !isWorkMacAddress(macAddressPatch)
                }
            }
            return true
        }

        /**
         * Returns false for an empty MAC, a MAC already registered, or a full table; otherwise it
         * fills the first null or empty slot.
         */
        fun putWorkMacAddress(macAddress: String): Boolean {
            val macAddressPatch = macAddress.replace(":", "").uppercase()
            if (macAddressPatch.isEmpty() || isWorkMacAddress(macAddressPatch)) return false
            for (i in 0 until workMacAddressSet.length()) {
                val macAddressExist = workMacAddressSet.get(i)
                if (macAddressExist.isNullOrEmpty()) {
                    workMacAddressSet.set(i, macAddressPatch)
                    return isWorkMacAddress(macAddressPatch)
                }
            }
            return false
        }

        /**
         * Lists the normalized MACs of occupied slots; stop uses its size to decide whether to
         * cancel scanning.
         */
        fun getAllWorkMacAddress(): List<String> {
            val macAddressList = mutableListOf<String>()
            for (i in 0 until workMacAddressSet.length()) {
                workMacAddressSet.get(i)?.let {
                    if (it.isNotEmpty()) macAddressList.add(it)
                }
            }
            return macAddressList
        }
    }
}
