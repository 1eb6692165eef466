/*
 * Open base class of empty hooks for a BLE data manager's listener. Every method has a no-op
 * default, so a subclass overrides only the connection, authentication, notify, RSSI or state
 * events it needs.
 */
package com.cytador.kkbms.assistant.util.ConnectCore

import com.clj.fastble.exception.BleException
import com.cytador.kkbms.assistant.ipcChannel.STATE_CODE_BMS_DEVICE

open class BleDataManagerCallBack {
    open fun onConnectSuccess() {}
    open fun onConnectFail() {}
    open fun onDisConnected() {}
    open fun onAuthenticationSuccess() {}
    open fun onAuthenticationFail() {}
    open fun onStartConnect() {}
    open fun onStartAuthentication() {}
    /**
     * Failure counterpart of onUpdateResult. It carries the notify UUID and the library exception
     * instead of data.
     */
    open fun onUpdateResultFail(uuidNotify: String, exception: BleException) {}
    //成功的通知转换成对应的数据结果
    open fun onUpdateResult(
        uuidNotify: String,
        data: ByteArray,
        oidData: ByteArray?,
        isRepeat:Boolean,
        notifyCurrentTime: Long,//代表当时的时间戳
        notifyLastTime: Long //代表最后一次的时间戳
    ) {}

    /**
     * Receives one batch of updated keys, with per-key timestamps and raw byte values, as
     * read-only maps.
     */
    open fun onCompletion(
        updateKeyList:Set<String>,
        updateTimestampMap:Map<String, Long>,
        updateValueMap:Map<String, ByteArray>
    ) {}
    //返回所有的UUID List
    open fun onGattList(gattList: Set<Pair<String, String>>) {}

    open fun onStop(){}

    /**
     * Same batch shape as onCompletion, but tagged with the notify UUID that produced it.
     */
    open fun onDataCompletion(
        uuidNotify:String,
        updateKeyList:Set<String>,
        updateTimestampMap:Map<String, Long>,
        updateValueMap:Map<String, ByteArray>
    ) {}

    /**
     * BleDataManagerWatchdogCallback forwards only readings of zero or below here.
     */
    open  fun onRssi(rssi: Int ){}

    open fun onStateCode(code: STATE_CODE_BMS_DEVICE) {}
}
