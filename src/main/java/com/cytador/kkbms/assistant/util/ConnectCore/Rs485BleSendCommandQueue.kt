/*
 * Sends queued command byte arrays through Rs485BleManager one at a time, each followed by its own
 * pause. resume switches looping on and calls processNext, which writes the head entry on the main
 * thread. The write's success and failure callbacks both go to proceedAfterDelay, which removes
 * that entry, may re-append it and schedules the next send. isProcessing allows one write at a
 * time, and isLooping lets pause halt the chain.
 */
package com.cytador.kkbms.assistant.util.ConnectCore

import android.os.Handler
import android.os.Looper
import com.elvishew.xlog.XLog
import com.cytador.kkbms.assistant.util.launchInIOThread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.util.LinkedList
import java.util.Queue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * With isLoopContinue true, each sent command returns to the tail, so the list repeats until
 * paused or the manager goes inactive.
 */
class Rs485BleSendCommandQueue(
    val manager: Rs485BleManager,
    val initialDelay: Long = 0L,
    val isLoopContinue: Boolean = true)
{
    var queueQuitCallBack :(() -> Unit)? = null
    val commandQueue: Queue<Pair<ByteArray, Long>> = LinkedList()
    var isProcessing = AtomicBoolean(false)
    var isLooping = AtomicBoolean(false)
    /**
     * Reused so that pause can cancel an initial-delay start that is still pending.
     */
    private val scheduleNextRunnable = Runnable { processNext() }

    private val queueLastStartedTime = AtomicLong(0L)
    val handler = Handler(Looper.getMainLooper())

    fun setCommandQueue(command: ByteArray, delay: Long) {
        commandQueue.add(Pair(command, delay))
    }

    fun setCommandQueue(command: Pair<ByteArray, Long>) {
        commandQueue.add(command)
    }

    fun setCommandQueue(commands: List<Pair<ByteArray, Long>>) {
        commandQueue.addAll(commands)
    }


    fun proceedAfterDelay(delayMs: Long, command : ByteArray, delay: Long) {
        commandQueue.poll()
        // Emptiness is checked before the re-offer below, so the callback can fire even when
        // looping refills the queue.
        if(commandQueue.isEmpty()) queueQuitCallBack?.invoke()
        if (isLoopContinue) commandQueue.offer(Pair(command, delay))
        isProcessing.set(false)
        if (manager.isActive) {
            // delayMs is the interval of the command just sent; an inactive manager drops every
            // pending command instead.
            Handler(Looper.getMainLooper()).postDelayed({ processNext() }, delayMs)
        } else {
            commandQueue.clear()
        }
    }

    fun processNext() {
        if (!manager.isActive) {
            return
        }
        // 이미 작업이 진행 중이거나 루프가 멈춘 경우 새로운 작업 시작하지 않음
        if (isProcessing.get() || !isLooping.get()) {
            return
        }

        commandQueue.peek()?.let { (command, interval) ->
            isProcessing.set(true)

            launchInIOThread {
                var attempt = 0
                // The limit trips at attempt 36, after about 3.6 s of 100 ms waits; the task is
                // then reset and the write goes ahead.
                while (manager.packetTask.isProgress()) {
                    if (attempt > 35) {
                        XLog.e("packet Task Timeout")
                        manager.packetTask.reset()
                        break // 최대 시도 횟수 초과 시 루프 탈출
                    }
                    attempt++
                    delay(100) // 일정 간격으로 지연
                }

                val queueStartedTime = System.currentTimeMillis()
                queueLastStartedTime.set(queueStartedTime) // 현재 작업 시작 시간 기록

                withContext(Dispatchers.Main) {
                    manager.write(command, false, { _, _ ->
                        proceedAfterDelay(interval, command, interval)
                    }, { _, _ ->
                        proceedAfterDelay(interval, command, interval)
                    })
                }
            }
        }
    }

    fun pause(){
        if(!isLooping.get()) return
        isLooping.set(false)
        handler.removeCallbacks(scheduleNextRunnable)
    }

    fun resume(){
        // compareAndSet makes repeated resume calls start only one chain.
        if(isLooping.compareAndSet(false, true)) {
            // 초기 딜레이 설정 후 명령 실행
            if(initialDelay <= 0) processNext()
            else handler.postDelayed(scheduleNextRunnable, initialDelay)
        }
    }
}
