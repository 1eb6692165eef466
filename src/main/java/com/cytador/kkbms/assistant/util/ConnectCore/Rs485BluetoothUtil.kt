/*
 * Keeps one Bluetooth LE link to a BMS device, sends commands and turns its replies into decoded
 * values for a BleRs485DataManagerCallBack. The constructor checks the MAC and starts the
 * connection. connectCallback then keeps the validity flag in step and reports state codes, while
 * write, read and setNotify go through BleManager. Notify fragments are gathered in two ways: by
 * write id in concurrentMap, and in the byte accumulator bufferTemp until a Modbus CRC check
 * passes. Complete frames, and every read result, go through callbackNotifyDataOkNext, which picks
 * a parser by header type, forwards the result and records it in a trimmed history. testBtConnect
 * runs after failures to recheck the link and clear validity.
 */
package com.cytador.kkbms.assistant.util.ConnectCore

import android.bluetooth.BluetoothGatt
import com.bhm.ble.BleManager
import com.bhm.ble.callback.BleConnectCallback
import com.bhm.ble.callback.BleWriteCallback
import com.bhm.ble.data.BleConnectFailType
import com.bhm.ble.data.BleDescriptorGetType
import com.bhm.ble.device.BleDevice
import com.elvishew.xlog.XLog
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.ipcChannel.STATE_CODE_BMS_DEVICE
import com.cytador.kkbms.assistant.util.GattCharacteristicInfo
import com.cytador.kkbms.assistant.util.Shake
import com.cytador.kkbms.assistant.util.diffMacAddress
import com.cytador.kkbms.assistant.util.isValidMacAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.Rs485HeaderType
import unnamed.TowerBms485TtlHelper.Companion.formatAnalog
import unnamed.TowerBms485TtlHelper.Companion.formatAnalogC2
import unnamed.TowerBms485TtlHelper.Companion.formatCellCapacities
import unnamed.TowerBms485TtlHelper.Companion.formatDeviceSN
import unnamed.TowerBms485TtlHelper.Companion.formatSingerThresholds
import unnamed.TowerBms485TtlHelper.Companion.formatSwitchQuery
import unnamed.TowerBms485TtlHelper.Companion.getCrc16Modbus
import unnamed.TowerBms485TtlHelper.Companion.getRs485DataType
import unnamed.TowerBms485TtlHelper.Companion.hexStr
import unnamed.TowerBms485TtlHelper.Companion.isValidModbusCRC16

/**
 * macAddressInput is used only if isValidMacAddress accepts it; inCallBack receives every state
 * code and decoded value.
 */
class Rs485BluetoothUtil(macAddressInput: String, inCallBack: BleRs485DataManagerCallBack? = null) {
    private var mBleDevice: BleDevice? = null // 蓝牙设备
    /**
     * Largest notify fragment size seen so far. It starts at 0, and -1 means the mutMaxSizeRecord
     * setter has frozen it.
     */
    private var mMutLengthRecord: Int = 0
    internal var macAddress: String? = null // 蓝牙mac地址
    /**
     * Set true on connect start and success. Set false on failure, on disconnect, by disConnect
     * and by any failed check in testBtConnect.
     */
    private val mIsValid = AtomicBoolean(false) // 是否有效
    /**
     * Set true on the first successful connection and read through isConnectSuccessFoo.
     */
    private val mIsConnectSuccessFoo = AtomicBoolean(false) // 是否连接成功
    internal var mCallBack: BleRs485DataManagerCallBack? = null // 回调函数
    private var gatt: BluetoothGatt? = null // gatt
    /**
     * True only after a connect success that supplied a non-null gatt.
     */
    private var sendGattOK: Boolean = false //是否获取给Gatt
    private var deviceName = "unknown" // 设备名称
    /**
     * Raw notify fragments in arrival order. Trimmed only inside callbackNotifyDataOkNext.
     */
    private val bufferList: MutableList<ByteArray> = mutableListOf()

    /**
     * Frames that passed the CRC check, plus raw read results.
     */
    private val bufferCompleteList: MutableList<ByteArray> = mutableListOf()
    /**
     * Decoded history with its source ("notify" or "read"), searched newest-first by getBufferItem
     * and getBufferItemList.
     */
    private val bufferItemList: MutableList<TowerBms485BufferItem> = mutableListOf()

    /**
     * Collects notify bytes until they form a frame whose CRC checks out.
     */
    private val bufferTemp:MutableList<Byte> = mutableListOf()
    /**
     * Listeners called with every complete notify frame.
     */
    private val bufferCompleteCallbackList: MutableList<(ByteArray?, String?) -> Unit> = mutableListOf()
    /**
     * Listeners called with the next complete notify frame only, then removed. writeAndReadNotify
     * adds to this list.
     */
    private val bufferCompleteCallbackOnceList: MutableList<(ByteArray?, String?) -> Unit> = mutableListOf()
    /**
     * Listeners called with each raw fragment that has no known header.
     */
    private val bufferCallbackList: MutableList<(ByteArray?, String?) -> Unit> = mutableListOf()
    /**
     * Notify fragments grouped by the writeGenericID current when they arrived, so a reply can be
     * matched to the write that caused it.
     */
    val concurrentMap = ConcurrentHashMap<Long, MutableList<ByteArray>>()

    /**
     * Starts at -1. It advances only in the default writeCallback, so the first successful write
     * gets id 0.
     */
    val writeGenericID = AtomicLong(-1)
    /**
     * Epoch-millisecond timestamps. setNotify compares these two to detect a stale subscription.
     */
    val lastReadDataSuccessTime = AtomicLong(0)
    val lastWriteDataSuccessTime = AtomicLong(0)

    /**
     * CRC of every threshold frame received, including frames that fail to parse. Used to require
     * repeated identical frames.
     */
    private val singerThresholdsCRC16List:MutableList<Long> = mutableListOf()

    val bleDevice: BleDevice? get() = mBleDevice
    val isConnectSuccessFoo: Boolean get() = mIsConnectSuccessFoo.get()
    /**
     * All three must hold, so a valid flag without a device or MAC still counts as invalid.
     */
    val isValid: Boolean get() = mIsValid.get() && macAddress != null && bleDevice != null
    /** 获取订阅状态 */
    private val mIsSetNotifyOK = AtomicBoolean(false)
    /** 获取订阅状态回调是否完成 */
    private val mIsSetNotifyCallBackSuccess = AtomicBoolean(false)

    val isSetNotifyOK: Boolean get() = mIsSetNotifyOK.get()

    /**
     * Order matters: READY is reported first, then the connect is queued on the Main dispatcher.
     * CONNECTING and onStartConnect are reported at once, possibly before connect has actually
     * been called.
     */
    init {
        this.mCallBack = inCallBack

        this.mCallBack?.onStateCode(STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_CODE_READY)

        // On an invalid MAC, macAddress stays null, no connect is attempted, and the object stays
        // invalid after reporting READY.
        if (isValidMacAddress(macAddressInput)) {
           this.macAddress = macAddressInput
           CoroutineScope(Dispatchers.IO).launch {
              withContext(Dispatchers.Main) {
                 try {
                        // macAddress was assigned just above, so the non-null assertion holds
                        // here. A thrown exception is logged and reported as an unknown state.
                        BleManager.get().connect(macAddress!!, false, connectCallback)
                 } catch (e: Exception) {
                    XLog.e( "connect  [${BmsInfoMainConfig.macAddressMask()}] "+ " error: ", e)
                    mCallBack?.onStateCode(STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_UNKNOWN)
                 }
              }
           }

           mCallBack?.onStateCode(STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_CONNECTING)
           mCallBack?.onStartConnect()
        }
    }

    /**
     * 获取数据包长度记录
     */
    var mutMaxSizeRecord: Int
        get() = mMutLengthRecord
        set(value) {
            // A zero size is ignored, so empty fragments never change the record.
            if (value == 0) return
            // The record only grows. Once it is -1 it stays -1, because every later value fails
            // this check.
            if (value > mMutLengthRecord && mMutLengthRecord != -1) {
                mMutLengthRecord = value
                // The consensus check runs only after more than 10 write groups exist. The new
                // maximum is kept only if at least half of all grouped chunks have exactly that
                // size. For example, 30 chunks with only 10 of the new size gives 10 < 15, so the
                // record becomes -1.
                if (concurrentMap.size>10) {
                    val list = mutableListOf<Int>()
                    var totalChunks= 0
                    concurrentMap.entries.forEach { entry->
                        val value = entry.value
                        totalChunks+=value.size
                        list.addAll(value.map { it.size })
                    }

                    val i = list.count { it == mMutLengthRecord }
                    if (i < totalChunks*0.5) {
                        mMutLengthRecord = -1
                    }
                }

            }
        }

    /**
     * 蓝牙连接回调
     *
     */
    private val connectCallback: (BleConnectCallback) -> Unit = { call ->
        call.onConnectStart { bleDevices ->
            mBleDevice = bleDevices
            // Validity is set when the attempt starts, so isValid can be true before the
            // connection succeeds.
            mIsValid.set(true)
            deviceName = bleDevices.deviceName ?: "unknown"
            mCallBack?.onStateCode(STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_CONNECTING_START)
        }
        call.onConnectFail { bleDevices, exception ->
            mIsValid.set(false)
            // The when is exhaustive over BleConnectFailType, so a new failure type will not
            // compile until both this mapping and the state mapping below handle it.
            val em = when (exception) {
                is BleConnectFailType.UnSupportBle -> "设备不支持蓝牙"
                is BleConnectFailType.NoBlePermission -> "权限不足，请检查"
                is BleConnectFailType.NullableBluetoothDevice -> "设备为空"
                is BleConnectFailType.BleDisable -> "蓝牙未打开"
                is BleConnectFailType.ConnectException -> "连接异常(${exception.throwable.message})"
                is BleConnectFailType.ConnectTimeOut -> "连接超时"
                is BleConnectFailType.AlreadyConnecting -> "连接中"
                is BleConnectFailType.ScanNullableBluetoothDevice -> "连接失败，扫描数据为空"
            }

            mCallBack?.onConnectFail(exception, em)
            // Second mapping from failure type to state code. AlreadyConnecting maps to
            // CONNECTING_START rather than to a failure code.
            mCallBack?.onStateCode(when (exception) {
                is BleConnectFailType.UnSupportBle -> STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_BT_UNKNOWN
                is BleConnectFailType.NoBlePermission -> STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_CODE_AUTH_FAIL
                is BleConnectFailType.NullableBluetoothDevice -> STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_ROGUE
                is BleConnectFailType.BleDisable -> STATE_CODE_BMS_DEVICE.BLUETOOTH_IS_DISABLED
                is BleConnectFailType.ConnectException -> STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_UNKNOWN
                is BleConnectFailType.ConnectTimeOut -> STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_CONNECT_TIMEOUT
                is BleConnectFailType.AlreadyConnecting -> STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_CONNECTING_START
                is BleConnectFailType.ScanNullableBluetoothDevice -> STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_UUID_UNKNOWN
            })
        }
        call.onDisConnecting { isActiveDisConnected, device, gatt, status ->
            mCallBack?.onDisConnecting()
            // Validity drops as soon as disconnecting begins, before onDisConnected arrives.
            mIsValid.set(false)
            mCallBack?.onStateCode(STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_CONNECT_DISCONNECT_START)
        }
        call.onDisConnected { isActiveDisConnected, device, bluetoothGatt, status ->
            mCallBack?.onDisConnected()
            // Any write, read or notify call that depends on isValid is refused from here on.
            mIsValid.set(false)
            mCallBack?.onStateCode(STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_DISCONNECTED)
        }
        call.onConnectSuccess { bleDevices, gatt ->
            mCallBack?.onConnectSuccess(bleDevices, gatt)
            // A null RSSI is reported as 0.
            mCallBack?.onRssi((bleDevices.rssi ?: 0))
            mIsConnectSuccessFoo.set(true)

            // Keeps the device stored at connect start if there is one. Otherwise it takes the
            // device from the success event.
            if (mBleDevice == null) mBleDevice = bleDevices
            deviceName = bleDevices.deviceName ?: "unknown"

            // The gatt is stored and published only when the library supplies one.
            if (gatt != null) {
                mCallBack?.onGattList(gatt)
                this.gatt = gatt
                sendGattOK = true
            }

            mCallBack?.onStateCode(STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_CONNECTED)
            // Validity is set after the CONNECTED state code is reported.
            mIsValid.set(true)
        }

    }

    /**
     * 蓝牙写入回调
     *
     */
    private val writeCallback : (BleWriteCallback) ->Unit = { call->
        call.onWriteFail { bleDevice, current, total, exception ->
            testBtConnect()
        }
        call.onWriteSuccess { bleDevice, current, total, justWrite ->
            writeGenericID.addAndGet(1)
            // The id advances first, then a fresh empty group is created for the reply to this
            // write. A group already created by notify under the new id is replaced.
            concurrentMap[writeGenericID.get()] = mutableListOf()
            // Keep only the newest 11 ids, enough for the size check in mutMaxSizeRecord.
            val oldestKeptId = writeGenericID.get() - 10
            // Example: at id 15 the oldest kept id is 5, so ids 0–4 are dropped and ids 5–15
            // (eleven in total) remain.
            concurrentMap.keys.removeAll { it < oldestKeptId }
            // Only writes that use this default callback update the timestamp and the id. Callers
            // that pass their own callback skip both.
            lastWriteDataSuccessTime.set(System.currentTimeMillis())
        }
        call.onWriteComplete {_,_->
        }
    }
    /**
     * 内部解析数据包
     *
     * @param data
     * @param isNotify 是否为notify数据包
     */
    private fun callbackNotifyDataOkNext(data: ByteArray,isNotify: Boolean = false) {
        // An empty frame returns at once: nothing is decoded, recorded or trimmed.
        if (data.size == 0) return
        // The header type alone picks the parser. Frames typed RS_UNKNOWN are recorded but not
        // forwarded.
        val dataType = getRs485DataType(data)
        when (dataType) {
            Rs485HeaderType.RE_THRESHOLD_CONFIG -> {
                val singerThresholds = formatSingerThresholds(data)
                val crc16Modbus = getCrc16Modbus(data)
                if (singerThresholds != null) {
                    // Counts earlier arrivals of the same CRC before this one is added. The first
                    // three identical frames see counts 0, 1 and 2 and are dropped. From the
                    // fourth one on, the count is above 2 and the thresholds are stored and
                    // forwarded.
                    val count = singerThresholdsCRC16List.count { it == crc16Modbus }
                    if (count > 2) {
                        val putSingerThresholds = BmsInfoMainConfig.device.singerThresholds
                            .putSingerThresholds(singerThresholds, crc16Modbus)
                        mCallBack?.onSingerThresholds(singerThresholds, putSingerThresholds)
                    }
                }
                // Appended even when parsing returned null, so unparsable frames still count
                // toward the repeat rule.
                singerThresholdsCRC16List.add(crc16Modbus)

                // Each recognised type updates the read timestamp, even if its parser returned
                // null. RS_UNKNOWN leaves it unchanged.
                lastReadDataSuccessTime.set(System.currentTimeMillis())
            }
            Rs485HeaderType.RE_CAPACITIES -> {
                val cellCapacities = formatCellCapacities(data)
                mCallBack?.onCellCapacities(cellCapacities)

                lastReadDataSuccessTime.set(System.currentTimeMillis())
            }
            Rs485HeaderType.RS_DEVICE_SN_NAME -> {
                val deviceHex = formatDeviceSN(data)
                if(deviceHex != null) mCallBack?.onDeviceSn(deviceHex)

                lastReadDataSuccessTime.set(System.currentTimeMillis())
            }
            Rs485HeaderType.RS_ANALOG->{
                val analog = formatAnalog(data)
                XLog.d("analog c3 ->   "+ analog)
                if(analog != null){
                    // An invalid analog result is still forwarded when
                    // bConfig.isErrorDataElimination is off.
                    if(analog.isValid || !bConfig.isErrorDataElimination) mCallBack?.onAnalog(analog)
                }

                lastReadDataSuccessTime.set(System.currentTimeMillis())
            }
            Rs485HeaderType.RS_ANALOG_C2->{
                val analog = formatAnalogC2(data)
                XLog.d("analog c2 -> $analog")
                if(analog != null){
                    // Same rule as the C3 analog case above.
                    if(analog.isValid || !bConfig.isErrorDataElimination) mCallBack?.onAnalogC2(analog)
                }

                lastReadDataSuccessTime.set(System.currentTimeMillis())
            }
            Rs485HeaderType.RS_SWITCHING->{
                val hex = formatSwitchQuery(data)
                // The result of formatSwitchQuery is forwarded without a null check.
                mCallBack?.onSwitching(hex)

                lastReadDataSuccessTime.set(System.currentTimeMillis())
            }
            // Unknown frames skip decoding and the timestamp update, but still reach the history
            // below.
            Rs485HeaderType.RS_UNKNOWN -> {}
        }
        // Every non-empty frame is recorded, and its source is marked from isNotify.
        bufferItemList.add(TowerBms485BufferItem(data,dataType,data.size,null,if (isNotify) "notify" else "read"))
        // 只保留最近的30条
        if (bufferItemList.size >= 80) bufferItemList.subList(0, bufferItemList.size-30).clear()
        // The other two buffers are trimmed only here, so they keep growing between decoded
        // frames. For example, at 80 entries the oldest 50 are removed.
        if (bufferList.size >= 80) bufferList.subList(0, bufferList.size-30).clear()
        if (bufferCompleteList.size >= 80) bufferCompleteList.subList(0, bufferCompleteList.size-30).clear()
    }

    /**
     * get bufferItem
     *
     * @param filter
     * @return
     */
    fun getBufferItem(filter: (TowerBms485BufferItem) -> Boolean): TowerBms485BufferItem? {
        // Searches newest to oldest and returns the first match, or null when nothing matches or
        // the history is empty.
        val reIndex = bufferItemList.reversed()
        for ( v in reIndex){
            if (filter(v)) return v
        }
        return null
    }

    /**
     * get bufferItem
     *
     * @param filter
     * @return
     */
    fun getBufferItemList(filter: (TowerBms485BufferItem) -> Boolean): List<TowerBms485BufferItem> {
        // Returns every match, newest first. An empty list means no match.
        val all = mutableListOf<TowerBms485BufferItem>()
        val reIndex = bufferItemList.reversed()
        for ( v in reIndex){
            if (filter(v)) all.add(v)
        }
        return all
    }

    /**
     * 写入数据到蓝牙 支持 uuid 格式
     * @param serviceUUID 蓝牙服务id
     * @param subUUID 写入uuid
     * @param data 写入数据
     */
    fun write(serviceUUID: String,subUUID: String,data: ByteArray,isForcedWrite: Boolean = false,writeCallback: ((BleWriteCallback) -> Unit)? = null) {
        // When sending is set to be exclusive, the write is skipped unless forced. No callback of
        // any kind runs, so callers waiting on one will not hear back.
        if (!isForcedWrite && BmsInfoMainConfig.isSendCommandMutual.get()) return // 是否互斥发送，当前已经发送就不在发送，false 为可发送
        // An invalid connection or an empty UUID also drops the write without any signal.
        if (!this.isValid || subUUID.isEmpty() || serviceUUID.isEmpty()) return
        try {
            // A caller-supplied callback fully replaces the default one, so writeGenericID and
            // lastWriteDataSuccessTime stay unchanged for that write. Exceptions are swallowed.
            BleManager.get().writeData(bleDevice!!, serviceUUID, subUUID, data, null, writeCallback ?: this.writeCallback)
        } catch (e:Exception){
        }
    }

    /**
     * 写入数据到蓝牙 支持 uuid 格式
     * @param serviceUUID 蓝牙服务id
     * @param subUUID 写入uuid
     * @param data 写入数据 16进制
     */
    fun write(serviceUUID: String,subUUID: String,data: String,isForcedWrite: Boolean = false,writeCallback: ((BleWriteCallback) -> Unit)? = null) {
        // Checked before hex parsing so a blocked write costs no conversion. The byte overload
        // checks again.
        if (!isForcedWrite && BmsInfoMainConfig.isSendCommandMutual.get()) return // 是否互斥发送，当前已经发送就不在发送，false 为可发送
        val hex = hexStr(data)
        // If hexStr returns null, the string is sent as its UTF-8 bytes instead of being decoded
        // as hex.
        val dataType = hex ?: data.toByteArray()
        write(serviceUUID,subUUID,dataType,isForcedWrite, writeCallback)
    }

    /**
     * 写入字符流数据到蓝牙 支持 uuid 格式
     * @param serviceUUID 蓝牙服务id
     * @param subUUID 写入uuid
     * @param data 写入数据 文本
     */
    fun writeText(serviceUUID: String,subUUID: String,data: String,isForcedWrite: Boolean = false,writeCallback: ((BleWriteCallback) -> Unit)? = null) {
        // Always sent as UTF-8 text bytes, with no attempt to read it as hex.
        val dataType = data.toByteArray()
        write(serviceUUID,subUUID,dataType,isForcedWrite, writeCallback)
    }


    /**
     * 从蓝牙读取数据 支持 uuid 格式
     * @param serviceUUID 蓝牙服务id
     * @param subUUID 读取uuid
     */
    fun read(serviceUUID: String, subUUID: String, callback: (ByteArray?, String?) -> Unit) {
        // When invalid, the callback gets null data and an error text, and no read is issued.
        if (!this.isValid) callback(null, "环境无效")
        else {
            try {
                // The non-null assertion relies on isValid, which requires bleDevice to be set.
                BleManager.get().readData(bleDevice!!, serviceUUID, subUUID) {
                    it.onReadFail { _,exception ->
                        callback(null, exception.toString())
                        // The failure reaches the caller first, then the link is rechecked, which
                        // may clear validity.
                        testBtConnect()
                    }
                    it.onReadSuccess { device, data ->
                        bufferCompleteList.add(data)
                        // The result is stored, then decoded as a "read" frame, then returned.
                        // Decoding therefore happens before the caller's callback runs.
                        callbackNotifyDataOkNext(data, false)
                        callback(data, null)
                    }
                }
            } catch (e: Exception) {
                // Exceptions thrown while issuing the read are returned as error text.
                callback(null, e.toString())
            }
        }
    }

    /**
     * 取消监听 notify
     * @param serviceUUID 蓝牙服务id
     * @param subUUID 读取uuid
     */
    fun removeNotify(serviceUUID: String,subUUID: String):Boolean? {
        // Requires bleDevice to be set: the non-null assertion throws otherwise. The library
        // result is returned unchanged.
        return BleManager.get().stopNotify(bleDevice!!,serviceUUID,subUUID,BleDescriptorGetType.Default)
    }
    /**
    * 监听 notify
    *
    * @param serviceUUID 蓝牙服务id
    * @param subUUID 读取uuid
    * @param callbackNext 持续回调方法
    * @param callback 完整长度数据完成回调方法
    * @return
    */
    fun setNotify(serviceUUID: String,subUUID: String,callbackNext: ((ByteArray?, String?) -> Unit)? = null,callback: ((ByteArray?, String?) -> Unit)? = null):Boolean {
        // Stale-subscription check. It runs only when both timestamps exist and no Shake entry
        // exists for this key, and only before any subscription has succeeded, because nothing in
        // this class clears mIsSetNotifyCallBackSuccess.
        val writeLastSuccessT = lastWriteDataSuccessTime.get()
        val rLastSuccessT = lastReadDataSuccessTime.get()
        // Key made from the MAC address with a fixed suffix appended. The readiness check below
        // reuses it with an extra suffix.
        val shakeHashKey = (this@Rs485BluetoothUtil.macAddress + (Rs485BluetoothUtil::class.java)::getName)
        if (writeLastSuccessT > 0 && rLastSuccessT > 0 && !Shake.has(shakeHashKey) && !mIsSetNotifyCallBackSuccess.get()){
            val s = rLastSuccessT-writeLastSuccessT
            // Example: last write at 1000 ms and last read at 12500 ms gives 11500 ms, which is
            // over 10000. The subscription is removed, a re-subscribe block is handed to
            // Shake.set, and false is returned.
            if (s > 10_000){
                XLog.w("上次写数据后读取时间大于${s/1_000}s  上次写数据时间：${writeLastSuccessT} 上次读数据时间：${rLastSuccessT}")
                removeNotify(serviceUUID, subUUID)
                Shake.set(shakeHashKey,2_000){
                    // The flag is cleared before calling setNotify again, so the guard below lets
                    // the re-subscribe through.
                    mIsSetNotifyOK.set(false)
                    this@Rs485BluetoothUtil.setNotify(serviceUUID, subUUID, callbackNext, callback)
                }
                return false
            }
        }

        // mIsSetNotifyOK is set before the library call, so repeat calls return false instead of
        // subscribing twice. testBtConnect runs last and only when the other checks pass, and it
        // may clear validity.
        if ((!mIsSetNotifyOK.get() && !mIsSetNotifyCallBackSuccess.get() && isValid && testBtConnect())) {
            val logId = " " + GattCharacteristicInfo.subUuidName(serviceUUID) +" / "+ GattCharacteristicInfo.subUuidName(subUUID)
            mIsSetNotifyOK.set(true)

            try {
                // Local to this subscription. It holds the write id whose group was last examined,
                // starting at 0.
                var lastGenricID:Long = 0
                BleManager.get().notify(bleDevice!!,serviceUUID,subUUID, BleDescriptorGetType.AllDescriptor) {
                    it.onCharacteristicChanged { bleDevice, characteristic, data ->
                        val dataType = getRs485DataType(data)
                        // Every fragment goes into bufferTemp here. A fragment with a known header
                        // then replaces its contents below.
                        bufferList.add(data)
                        bufferTemp.addAll(data.toList())

                        // Feeds the setter, which may raise, keep or freeze the maximum size.
                        mutMaxSizeRecord = data.size
                        // Creates the group for the current write id if the write callback has not
                        // created it yet.
                        var list = concurrentMap[writeGenericID.get()]
                        if(list == null) {
                            list = mutableListOf()
                            concurrentMap[writeGenericID.get()] = list
                        }
                        
                        // 短于常见包长的分包归入上一次写入的数据
                        if (mutMaxSizeRecord >= 20 && list.isNotEmpty() && data.size+1 < mutMaxSizeRecord){
                            val list1 = concurrentMap[writeGenericID.get() - 1]
                            list1?.add(data)
                        }else{
                            list.add(data)
                        }

                        // Runs once per change of write id. The previous group's chunks are joined
                        // and checked as a whole reply.
                        if (lastGenricID != writeGenericID.get()){
                            val list1 = concurrentMap[lastGenricID]
                            if (list1 != null && list1.isNotEmpty()){
                                val all = mutableListOf<Byte>()
                                list1.forEach {
                                    all.addAll(it.toList())
                                }

                                val bytes = all.toByteArray()
                                val dataType1 = getRs485DataType(bytes)
                                when(dataType1){
                                    Rs485HeaderType.RE_THRESHOLD_CONFIG->{
                                        // A grouped threshold reply is decoded only at exactly 120
                                        // bytes. Clearing the map also drops the current group.
                                        if (bytes.size == 120){
                                            callbackNotifyDataOkNext(bytes, true)
                                            concurrentMap.clear()
                                        }
                                    }
                                    Rs485HeaderType.RE_CAPACITIES->{
                                        // A grouped capacities reply needs at least 13 bytes. Any
                                        // other type, or a shorter group, is left in the map.
                                        if (bytes.size >= 13){
                                            callbackNotifyDataOkNext(bytes, true)
                                            concurrentMap.clear()
                                        }
                                    }
                                    else -> {}
                                }


                            }
                            lastGenricID = writeGenericID.get()
                        }

                        // A fragment with a known header starts a new frame: bufferTemp is reset
                        // to this fragment alone and then checked for a valid CRC.
                        if (dataType != Rs485HeaderType.RS_UNKNOWN)
                        {
                            callbackNext?.invoke(data, null)
                            bufferTemp.clear()
                            bufferTemp.addAll(data.toList())
                            val dataBytes = bufferTemp.toByteArray()
                            if(isValidModbusCRC16(dataBytes))
                            {
                                // Order: the caller's callback, decoding, persistent listeners,
                                // one-shot listeners, storage, then the accumulator is cleared.
                                callback?.invoke(dataBytes,null)
                                callbackNotifyDataOkNext(dataBytes, true)

                                bufferCompleteCallbackList.forEach {
                                    it(dataBytes, null)
                                }
                                // Iterates over a copy so each one-shot listener can be removed
                                // during the loop.
                                bufferCompleteCallbackOnceList.toList().forEach {
                                    it(dataBytes, null)
                                    bufferCompleteCallbackOnceList.remove(it)
                                }
                                bufferCompleteList.add(dataBytes)
                                bufferTemp.clear()
                            }
                        }else {
                            // A fragment without a known header is treated as a continuation.
                            // Example: a 20-byte headed fragment with a bad CRC followed by a
                            // 10-byte continuation gives a 30-byte buffer, and the CRC is checked
                            // over all 30 bytes.
                            callbackNext?.invoke(data, null)
                            bufferCallbackList.forEach {
                                it(data, null)
                            }
                            val dataBytes = bufferTemp.toByteArray()
                            // If the CRC never passes, the bytes keep collecting until the next
                            // fragment with a known header resets the buffer.
                            if (isValidModbusCRC16(dataBytes)) {
                                callback?.invoke(dataBytes, null)
                                callbackNotifyDataOkNext(dataBytes, true)

                                bufferCompleteCallbackList.forEach {
                                    it(dataBytes, null)
                                }
                                bufferCompleteCallbackOnceList.toList().forEach {
                                    it(dataBytes, null)
                                    bufferCompleteCallbackOnceList.remove(it)
                                }
                                bufferCompleteList.add(dataBytes)
                                bufferTemp.clear()
                            }
                        }


                    }
                    it.onNotifyFail { bleDevice, uuid, exception ->
                        XLog.e("[BMS]  订阅失败 ("+BmsInfoMainConfig.macAddressMask()+")  -->  "+ logId +  "  error: "+exception.message+"  isValid-> " + isValid+"  ")
                        // Clearing the flag lets a later setNotify call try again.
                        mIsSetNotifyOK.set(false)
                        callback?.invoke(null, exception.toString())
                        mCallBack?.onStateCode(STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_CODE_AUTH_GATT_FAIL)
                        testBtConnect()
                    }
                    it.onNotifySuccess { bleDevice,uuid ->
                        mIsSetNotifyCallBackSuccess.set(true)
                        XLog.i("[BMS]  订阅成功 ("+BmsInfoMainConfig.macAddressMask()+")  -->  "+ logId +  "  isValid-> " + isValid+"  ")

                        // The value passed to Shake.set is 10000 multiplied by refActLvlRedMag,
                        // together with a block that calls detectBleDeviceActiveStatus.
                        val mag = (10000*BmsInfoMainConfig.refActLvlRedMag)
                        Shake.set(shakeHashKey+"data readiness check", mag) { BmsInfoMainConfig.detectBleDeviceActiveStatus() }
                        mCallBack?.onStateCode(STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_CONNECTED)
                    }
                }

            } catch (e: Exception) {
                callback?.invoke(null, e.toString())
                return false
            }
            // Returns true unless onNotifyFail has already cleared the flag by this point.
            return mIsSetNotifyOK.get()
        }

        // Reached when already subscribed, already confirmed, invalid or disconnected.
        return false
    }

    /**
     * 写入数据到蓝牙并读取数据
     * @param serviceUUID 蓝牙服务id
     * @param subUUID 写入uuid
     * @param data 写入数据 16进制
     * @param readServiceUUID 读取数据uuid
     * @param readSubUUID 读取数据uuid
     */
    fun writeAndRead(serviceUUID: String,subUUID: String,data: String,readServiceUUID:String,readSubUUID: String,callback: ((ByteArray?, String?) -> Unit)?){
        // Uses a custom write callback, so this write does not advance writeGenericID. If the
        // write is skipped because sending is exclusive, the callback is never invoked.
        write(serviceUUID,subUUID,data,false) { writeCallback->
            writeCallback.onWriteFail { _, _, _, exception ->
                callback?.invoke(null,exception.toString())
                testBtConnect()
            }
            // The read is issued only after the write succeeds, and its result or error goes
            // straight to the caller.
            writeCallback.onWriteSuccess { _,_,_,_ ->
                read(readServiceUUID,readSubUUID){ resByte: ByteArray?, err: String? ->
                    callback?.invoke(resByte,err)
                }
            }
        }
    }


    /**
     * 写入数据到蓝牙并订阅数据回调
     * @param serviceUUID 蓝牙服务id
     * @param subUUID 写入uuid
     * @param data 写入数据 16进制
     * @param readServiceUUID 读取数据uuid
     * @param readSubUUID 读取数据uuid
     */
    fun writeAndReadNotify(serviceUUID: String,subUUID: String,data: ByteArray,readServiceUUID:String,readSubUUID: String,callback: (ByteArray?, String?) -> Unit){
        // Also a non-forced write with a custom callback, so the write id and write timestamp stay
        // unchanged.
        write(serviceUUID,subUUID,data,false) { writeCallback->
            writeCallback.onWriteFail { _, _, _, exception ->
                callback(null,exception.toString())
            }
            writeCallback.onWriteSuccess { _,_,_,_ ->
                bufferCompleteCallbackOnceList.add(callback)
                setNotify(readServiceUUID,readSubUUID)
            }
        }
    }

    /**
     * Defaults to 517. The library result is ignored and exceptions are swallowed, so a failed MTU
     * change goes unreported.
     */
    fun setMtu(mtu: Int = 517) {
        if (bleDevice == null) return
        try {
            BleManager.get().setMtu(bleDevice!!, mtu) {
            }
        } catch (e: Exception) {
        }
    }

    fun disConnect() {
        // Only a valid connection is torn down. An invalid one only has its validity flag cleared.
        if (this.isValid) {
            mCallBack?.onStateCode(STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_CONNECT_DISCONNECT_START)
            CoroutineScope(Dispatchers.IO).launch {
                withContext(Dispatchers.Main) {
                    try {
                        BleManager.get().stopConnect(bleDevice!!)
                        // Stop, then disconnect, with 150 ms pauses, all on the Main dispatcher.
                        delay(150)
                        BleManager.get().disConnect(bleDevice!!)

                        delay(150)
                        // A null list of connected devices ends the coroutine. Each device for
                        // which diffMacAddress(its address, macAddress) is true is stopped and
                        // disconnected the same way.
                        for (device in BleManager.get().allConnectedDevice ?: return@withContext) {
                            val diffMac = diffMacAddress(device.deviceAddress, macAddress)
                            if (diffMac) {
                                try {
                                    BleManager.get().stopConnect(device)
                                    delay(150)
                                    BleManager.get().disConnect(device)
                                } catch (e: Exception) {
                                }
                            }
                        }
                    }catch (_:Exception){}
                }

            }
        }
        // Cleared straight away, before the coroutine has run.
        mIsValid.set(false)
    }

    fun readRssi(callback: ((Int?, Throwable?) -> Unit)? = null) {
        // With no device stored, the callback is not invoked at all.
        if (bleDevice == null) return
        try {
            // An invalid connection reports 0 with no error.
            if (!(this.isValid)) {
                callback?.invoke(0, null)
                return
            }

            // When Shake.isset(key, 2800) holds and the cached value lies from -100 to 0, that
            // cached value is returned with no radio read. For example, a cached -70 is returned
            // as is.
            if (Shake.isset(this.macAddress + "::readRssi", 2_800)
                && (-100L <= BmsInfoMainConfig.bluetoothRssi) && (BmsInfoMainConfig.bluetoothRssi < 1L)
            ) {
                callback?.invoke(BmsInfoMainConfig.bluetoothRssi, null)
                return
            }

            BleManager.get()
                .readRssi(bleDevice!!) {
                    it.onRssiSuccess { device, rssi ->
                        callback?.invoke(rssi, null)
                        mCallBack?.onRssi(rssi)
                    }
                    // A failure reports 0 together with the exception. Success also forwards the
                    // value to mCallBack.onRssi.
                    it.onRssiFail { device, exception ->
                        callback?.invoke(0, exception)
                    }
                }
        } catch (e: Exception) {

        }

    }

    /**
     * Checks run in order: connected, BLE supported, BLE enabled. The first failure clears
     * validity, reports its state code and returns false.
     */
    fun testBtConnect(): Boolean {
        if (!BleManager.get().isConnected(bleDevice)) {
            mIsValid.set(false)
            mCallBack?.onStateCode(STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_DISCONNECTED)
            return false
        }
        if (!BleManager.get().isBleSupport) {
            mIsValid.set(false)
            mCallBack?.onStateCode(STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_BT_UNKNOWN)
            return false
        }
        if (!BleManager.get().isBleEnable) {
            mIsValid.set(false)
            mCallBack?.onStateCode(STATE_CODE_BMS_DEVICE.BLUETOOTH_IS_DISABLED)
            return false
        }

        // When all checks pass, the stored flag is returned as it is, so this check never makes
        // the connection valid.
        return mIsValid.get()
    }

}
