/*
 * Rebuilds whole RS485 response frames from the BLE fragments passed to addFragment. Fragments
 * collect in mBuffer as flat bytes and in mBufferList as one entry each. A header fragment drops
 * what was buffered, and a completion test that accepts the buffer hands it to the callback and
 * clears it. A coroutine on Dispatchers.Default flushes a frame that stays unfinished too long. It
 * holds the same instance monitor as the @Synchronized methods.
 */
package com.cytador.kkbms.assistant.util.ConnectCore

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import unnamed.Rs485HeaderType
import unnamed.TowerBms485TtlHelper

class Rs485PacketReassembler {
    private var mCallbackForCompletion : ((ByteArray)->Unit)? = null
    private val mHeadersForBits =mutableListOf<ByteArray>()
    private val mHeadersForFunc =mutableListOf<((ByteArray,MutableList<Byte>,MutableList<ByteArray>)->Boolean)>()
    private val mBuffer = mutableListOf<Byte>()
    private  val mBufferList = mutableListOf<ByteArray>()
    private val mIsWaitCompletion = AtomicBoolean(false)
    private val mCompletionTestFun = mutableListOf<(MutableList<Byte>,MutableList<ByteArray>)->Boolean>()

    private  val mTimeout: Long = 3000L // 3秒延时
    private var mStartTime = AtomicLong(System.currentTimeMillis())
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    /**
     * A fragment counts as a header when any registered function accepts it, or when it is longer
     * than a known header key and its first three bytes equal that key's first three.
     */
    private fun isHeader(data:ByteArray): Boolean {
        for (function in mHeadersForFunc) {
            if (function(data,mBuffer,mBufferList))
                return true;
        }
        for (hdBit in mHeadersForBits){
            if (data.size>hdBit.size && hdBit.isNotEmpty()) {
                if (data[0] == hdBit[0] && data[1] == hdBit[1] && data[2] == hdBit[2] ) {
                    return true;
                }
            }
        }
        return false
    }

    init {
        // 启动延时任务
        scope.launch {
                if (!scope.isActive) return@launch
                while (true) {
                    delay(150)
                    // Every 150 ms, a frame still waiting 3000 ms after its start stamp is
                    // delivered as it stands. The callback can therefore receive a partial frame.
                    synchronized(this@Rs485PacketReassembler) {
                        if ((System.currentTimeMillis() - mStartTime.get()) >= mTimeout && mIsWaitCompletion.get()) {
                            mCallbackForCompletion?.invoke(mBuffer.toByteArray())
                            reset()
                            mIsWaitCompletion.set(false);
                        }
                    }
                    if (!scope.isActive) return@launch
                }
        }

        mHeadersForBits.addAll( TowerBms485TtlHelper.headerMap.keys.toList())
        // A frame completes when its CRC checks, or when its size hits the fallback for its type.
        // For example, an analog frame arriving as 20, 20 and 23 bytes reaches 63 and completes
        // despite a bad CRC. Switching frames complete only on a valid CRC.
        mCompletionTestFun.add { buffStream,_->
            val buff = buffStream.toByteArray();
            var typ =TowerBms485TtlHelper.getRs485DataType(buff);
            val isValid = TowerBms485TtlHelper.isValidModbusCRC16(buff)
            when(typ){  //对  包的长度判断  是不是得区分 单次请求 和 批量请求的不同长度.
                Rs485HeaderType.RS_ANALOG ->
                    if  (isValid || buff.size>=63) //关于电压的包 如果CRC不正确 就宣布丢失 这个包,直接返回true判定 收包完成.
                        return@add true
                Rs485HeaderType.RS_DEVICE_SN_NAME ->{
                    if  (isValid || buff.size==31)
                        return@add true
                }
                // Unlike the other types, a switching or capacity frame that fails its check
                // clears the buffers here, so the next fragment begins a new frame.
                Rs485HeaderType.RS_SWITCHING ->
                    if  (isValid  )
                        return@add true
                    else
                        reset()
                Rs485HeaderType.RE_CAPACITIES ->
                {
                    if  ((isValid) || buff.size==16)
                        return@add true
                    else{
                        reset()
                    }
                }
                Rs485HeaderType.RS_ANALOG_C2 ->{
                    if (isValid || buff.size==65) return@add true
                }
                Rs485HeaderType.RE_THRESHOLD_CONFIG ->
                {
                    if  ( (isValid  )|| buff.size in 121..139)
                        return@add true
                }
                else -> {} // add more tests to enable receive template.
            }
            return@add false
        }
    }
    fun isProgress():Boolean =  mIsWaitCompletion.get();
    fun setCallBack (callBack: (ByteArray)->Unit) { mCallbackForCompletion = callBack}

    @Synchronized
    fun addFragment(data:ByteArray){
        // A new header discards any partial frame without invoking the callback and restarts the
        // timeout clock.
        if (isHeader(data)) {
            reset()
            mStartTime.set(System.currentTimeMillis());
        }

        // The first fragment of a frame sets the waiting flag, which arms the timeout flush.
        if (mBuffer.isEmpty()) {
            mIsWaitCompletion.set(true);
            mStartTime.set(System.currentTimeMillis());
        }
        mBuffer.addAll(data.toList())
        mBufferList.add(data)
        for (function in mCompletionTestFun) {
           if (function(mBuffer,mBufferList)){
               mCallbackForCompletion?.invoke(mBuffer.toByteArray())
               reset()
           }
        }
    }

    @Synchronized
    fun reset(){
        mBuffer.clear()
        mBufferList.clear()
        mIsWaitCompletion.set(false);
        mStartTime.set(0)
    }

}
