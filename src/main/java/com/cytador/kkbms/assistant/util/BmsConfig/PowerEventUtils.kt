/*
 * Turns a stream of current readings into charge, still and discharge phases, and records each
 * finished phase as a BmsPowerChangeEventItem linked to start and end snapshots. putCurrent closes
 * a phase whenever the classified status changes, stores a new snapshot and, when a charge begins,
 * starts a check for real charging. That check reads back the same shared state (statusCode,
 * statusStartTime and powerEventList) through getOngoingEventDuration and the OccurredWithin
 * helpers. SocTracker feeds SOC changes into onSocChargeEvent for notifications and into
 * startTrueCapacityEvaluate, and putPowerStatus watches a rolling history of status strings to
 * decide when to send a charger-disconnect notice.
 */
package com.cytador.kkbms.assistant.util.BmsConfig

import androidx.collection.CircularArray
import com.elvishew.xlog.XLog
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.ipcChannel.LiveEvent
import com.cytador.kkbms.assistant.ui.updateIfChangedRemote
import com.cytador.kkbms.assistant.util.BmsStore.BmsStoreUtil
import com.cytador.kkbms.assistant.util.FormatElapsed
import com.cytador.kkbms.assistant.util.Shake
import com.cytador.kkbms.assistant.util.TimerManager
import com.cytador.kkbms.assistant.util.TowerBms.BmsPowerChangeItem
import com.cytador.kkbms.assistant.util.macMask
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference


// 扩展方法，将 CircularArray<String> 转换为 List<String>
fun CircularArray<String>.toList(): List<String> {
    // Copies from index 0 to the last index, so the result keeps the array's front-to-back order.
    val list = ArrayList<String>()
    for (i in 0 until size()) {
        list.add(get(i))
    }
    return list
}

object PowerEventUtils {
    /**
     * Both seeds are read from BmsInfoMainConfig once, when the object is first used; after that
     * they change only when a status change is recorded in putCurrent.
     */
    private val lastSocRef = AtomicInteger(BmsInfoMainConfig.soc)
    private val lastSnapshotID = AtomicLong(0)
    // 获取上一次状态的开始时间
    private val statusStartTime = AtomicLong(System.currentTimeMillis())
    /**
     * Overwritten on every putCurrent call, so it always holds the previous reading rather than
     * the reading at the start of the phase.
     */
    private val lastCurrentRef = AtomicReference(0f)
    private val lastCapacityRef = AtomicReference(BmsInfoMainConfig.capacity)
    /**
     * NONE until the first putCurrent call; getOngoingEventDuration returns null while it stays
     * NONE.
     */
    private val statusCode = AtomicReference<POWEREVENT_CODE>(POWEREVENT_CODE.NONE)
    /**
     * Set only after a charge has been confirmed as real, and cleared when that charge phase ends;
     * it is copied into each closed event.
     */
    private val realChargingToken = AtomicBoolean(false)

    /**
     * Number of putCurrent calls in the current phase: reset to 1 on a change and incremented on
     * each repeat, then stored as the closed event's loopCount.
     */
    private val consecutiveEventsSize = AtomicLong(0)

    /**
     * Keyed by the device event id. Each closed phase is added here and searched by
     * getLastEventDurationSince.
     */
    val powerEventList = mutableMapOf<Long, BmsPowerChangeEventItem>()
    /**
     * Filled by both putCurrent and SocTracker.putSoc, and searched linearly by getSnapshot.
     */
    val snapshotList = mutableListOf<BmsPowerChangeItem>()

    //用连续的已有状态值判断当前状态
    var circularPowerStatusList: CircularArray<String> = CircularArray(50)
    /**
     * Lets the about-full notice go out once per real charge; onRealChargeStartEvent clears it
     * again.
     */
    private var chargerAboutFillTriggerSendOk =  false

    private var chargerDisconnectTriggerOk = false

    /**
     * Readings from 0.3 to 0.5 in either direction fall to the else branch. For example, 0.4
     * becomes STILL, 0.6 becomes CHARGE and -0.7 becomes DISCHARGE.
     */
    fun putCurrent(current: Float) {
        val status = when {
            current  in -0.3f..0.3f -> POWEREVENT_CODE.STILL
            current > 0.5 -> POWEREVENT_CODE.CHARGE
            current < -0.5 -> POWEREVENT_CODE.DISCHARGE
            else -> POWEREVENT_CODE.STILL
        }
        // currentStatus is the phase that is now ending. The new status is stored before the
        // comparison, so nested evaluation calls already see the new phase.
        val currentStatus = statusCode.getAndSet(status)
        val realChargingSetToken = realChargingToken.get()
        if (realChargingSetToken){
            if (status == POWEREVENT_CODE.CHARGE){
                BmsInfoMainConfig.device.putAnyCelsius("minimumRealChargingCurrent",
                    "maximumRealChargingCurrent",
                    current)
            }
        }
        // A change closes the previous phase. Times, SOC and capacity are swapped atomically, so
        // the returned values describe the phase that is ending.
        if (currentStatus != status) {
            val currentTime = System.currentTimeMillis()
            val startTime = statusStartTime.getAndSet(currentTime)
            // startCurrent of the closed event is the last reading before the change, because
            // lastCurrentRef is also updated on repeats.
            val upCurrentItem = lastCurrentRef.getAndSet(current)
            val upSocItem = lastSocRef.getAndSet(BmsInfoMainConfig.soc)
            val upCapacityItem = lastCapacityRef.getAndSet(BmsInfoMainConfig.capacity)
            val upConsecutiveEventsSize = consecutiveEventsSize.getAndSet(1)

            val  tempItem =  BmsPowerChangeItem(BmsInfoMainConfig)
            //添加快照数据
            BmsStoreUtil.putPowerChange(tempItem)
            snapshotList.add(tempItem)

            val upSnapshotID = lastSnapshotID.getAndSet(tempItem.id)

            // The post-increment gives this event the stored counter value and then advances the
            // device store.
            val deviceEventID =  BmsInfoMainConfig.device.store.lastPowerEventGenId++

            if (status == POWEREVENT_CODE.CHARGE) {
                val basics = BmsInfoMainConfig
                onChargeStartEvent(tempItem,currentTime,basics.soc,basics.capacity,current)
                this.startPowerChangeEventEvaluate(tempItem,currentTime,basics.soc,basics.capacity,current)
            }
            val itemPower =
                BmsPowerChangeEventItem(
                    deviceEventID,
                    startTime,
                    currentTime,
                    currentTime - startTime,
                    currentStatus,
                    upCurrentItem,
                    current,
                    upCapacityItem,
                    BmsInfoMainConfig.capacity,
                    upSocItem,
                    BmsInfoMainConfig.soc,
                    upSnapshotID,
                    tempItem.id,
                    upConsecutiveEventsSize,
                    realChargingToken.get()
                )

            // Only the end of a charge phase runs the stop handling. itemPower has already
            // captured isRrealCharging, so clearing the token afterwards does not change this
            // event.
            if (currentStatus == POWEREVENT_CODE.CHARGE) {
                if (bConfig._debug.isDebug){
                    XLog.i("POWER_EVENT  检测到充电事件结束  "+"持续时间:"+ itemPower.durationTime/1000+"秒")
                    XLog.i("充电结果 : "+itemPower.durationSoc+" %"+"  " +itemPower.durationCapacity+ " AH")
                    XLog.d("数据体 %s\n %s",itemPower.toString(),tempItem.toString())
                }
                realChargingToken.set(false)
                onChargeStopEvent(itemPower,tempItem)
            }
            powerEventList[deviceEventID] = itemPower
            if (bConfig._debug.isDebug) { XLog.d("POWER_EVENT %s \n itemPower->  %s",itemPower.toString(),tempItem.toString())}
        } else {
            lastCurrentRef.set(current)
            consecutiveEventsSize.addAndGet(1)
        }
    }

    //用来测量真实充电时间
    fun startPowerChangeEventEvaluate(snapshot:BmsPowerChangeItem,
                                       startTime:Long,
                                       soc:Int,
                                       capacity:Float,
                                       current:Float,
                                       loopCount:Long = 0L){
        // Calls with loopCount 0, 1 and 2 are evaluated; a later retry stops here, so at most
        // three attempts are made per charge start.
        if (loopCount >= 3) {
            return
        }
        val currentStatus = statusCode.get()
        if (currentStatus == POWEREVENT_CODE.CHARGE){
            // Counted once per charge start; retries do not count again.
            if (loopCount == 0L) BmsInfoMainConfig.device.store.chargingQuantity++
            val key =  "POWER_EVENT::${POWEREVENT_CODE.CHARGE}::Authenticity::detection"
            // Returns while Shake.has reports the key, so a charge start during a pending check
            // does not add a second block.
            if (Shake.has(key)) return
            Shake.set(key,10000){
                val chargeEventResult = getOngoingEventDuration()?: return@set
                val status = chargeEventResult.first
                val millisecond  = chargeEventResult.second
                // If a discharge started in the last 30 seconds, the charge is not confirmed. A
                // retry with loopCount + 1 is scheduled through TimerManager.setTimeout instead.
                val dischargeHappen = dischargeOccurredWithin(30)
                if (dischargeHappen != null) {
                    TimerManager.setTimeout(21000){
                        startPowerChangeEventEvaluate(snapshot,startTime,soc,capacity,current,loopCount+1)
                    }
                } else if (status == POWEREVENT_CODE.CHARGE){
                    // Confirms real charging only when the ongoing CHARGE phase has lasted at
                    // least 5000 ms by the time this block runs.
                    if (millisecond >= 5000) {
                        if (bConfig._debug.isDebug) {
                            XLog.i("$key  检测到真实充电事件"+"  探测持续时间:"+ millisecond+"ms")
                        }
                        BmsInfoMainConfig.device.store.realChargingQuantity++
                        realChargingToken.set(true)
                        onRealChargeStartEvent(snapshot,startTime,soc,capacity,current)
                    }
                }
            }
        }
    }

    /**
     * Returns the live status and the milliseconds since it began. For example, a phase started at
     * 10000 gives 2500 when checked at 12500.
     */
    fun getOngoingEventDuration(): Pair<POWEREVENT_CODE, Long>? {
        val code = statusCode.get()
        if (code == POWEREVENT_CODE.NONE) return null
        val startTime = statusStartTime.get()
        val duration = System.currentTimeMillis() - startTime
        return code to duration
    }

    fun chargeOccurredWithin(seconds: Long): Long? =
        getLastEventDurationSince(POWEREVENT_CODE.CHARGE, seconds)

    fun dischargeOccurredWithin(seconds: Long): Long? =
        getLastEventDurationSince(POWEREVENT_CODE.DISCHARGE, seconds)

    fun stillOccurredWithin(seconds: Long): Long? =
        getLastEventDurationSince(POWEREVENT_CODE.STILL, seconds)

    /**
     * Returns whole seconds since the latest start of targetCode inside the window, or null.
     * Example: with seconds=30 and now=100000 ms, windowStart is 70000, and a DISCHARGE event
     * starting at 80000 gives 20. An ongoing phase of that code wins if it started later than
     * every stored event.
     */
    private fun getLastEventDurationSince(targetCode: POWEREVENT_CODE, seconds: Long): Long? {
        val now = System.currentTimeMillis()
        val windowStart = now - seconds * 1000

        val latestEvent = powerEventList.values
            .filter { it.statusCode == targetCode && it.time >= windowStart }
            .maxByOrNull { it.time }

        val currentCode = statusCode.get()
        if (currentCode == targetCode) {
            val startTime = statusStartTime.get()
            if (startTime >= windowStart && (latestEvent == null || startTime > latestEvent.time)) {
                return (now - startTime) / 1000
            }
        }

        return latestEvent?.let { (now - it.time) / 1000 }
    }

    private fun onChargeStartEvent(snapshot: BmsPowerChangeItem,
                                   startTime: Long,
                                   soc: Int,
                                   capacity: Float,
                                   current:Float) {
    }

    private fun onRealChargeStartEvent(snapshot: BmsPowerChangeItem,
                                       startTime: Long,
                                       soc: Int,
                                       capacity: Float,
                                       current:Float) {
        chargerAboutFillTriggerSendOk = false
        LiveEvent.sendBmsNotifyStatusForChargingStarts(LiveEvent.Companion.SendChargingStartsType.chargerConnectionTrigger)
        BmsInfoMainConfig.device.putAnyCelsius("minimumRealChargingCurrent",
            "maximumRealChargingCurrent",
            current)
    }

    private fun onChargeStopEvent(item:BmsPowerChangeEventItem, snapshot: BmsPowerChangeItem ) {
        ///发送状态-充电结束
        if (item.isRrealCharging) { //真实的充电状态才继续后面的事件
            // Runs a forced true-capacity pass when the charge ends at 99% or above.
            if (BmsInfoMainConfig.soc >= 99) {
                startTrueCapacityEvaluate(true)
            }
            LiveEvent.sendBmsNotifyStatusForChargingStarts(LiveEvent.Companion.SendChargingStartsType.chargedFullyChargedTrigger)
            // The duration record is updated only for charge phases with more than 55 readings.
            // When it is, the device SN is stored next to the new maximum.
            if (item.loopCount > 55L){
                if (item.durationTime > BmsInfoMainConfig.device.store.maximumRealChargingTime){
                    BmsInfoMainConfig.device.store.maximumRealChargingTime = item.durationTime
                    BmsInfoMainConfig.device.store.chargingCertificationtDeviceSN = BmsInfoMainConfig.device.deviceSN
                }
            }
        }
    }

    /**
     * Ignores SOC changes while isWithinLastMs reports the last device connection as within 50000.
     */
    private fun onSocChargeEvent(
        soc:Int,
        item:SocChangeEvent
    ){
        //减少  连接中job未缩放事件的干扰
        if (FormatElapsed.isWithinLastMs(BmsInfoMainConfig.device.lastConnectDeviceTime,50000)){
            return
        }
        LiveEvent.sendNotificationSoc(BmsInfoMainConfig.soc)
        if (bConfig.keepAlive.floatingBatteryIndicatorKA) {
            updateIfChangedRemote(BmsInfoMainConfig.floatWinStrings.soc, soc.toString())
            updateIfChangedRemote(BmsInfoMainConfig.floatWinStrings.isShow, true)
        }

        //处理电量
        if (soc >= 95 && realChargingToken.get()){ //电量百分比大于95即所谓的"将满"
            // Returns after sending the about-full notice, so the low and regular checks are
            // skipped for that one call.
            if (!chargerAboutFillTriggerSendOk){
                LiveEvent.sendBmsNotifyStatusForChargingStarts(LiveEvent.Companion.SendChargingStartsType.chargerAboutFillTrigger)
                chargerAboutFillTriggerSendOk = true
                return
            }
        }
        // 检查低电量
        val isLowBattery = (soc == bConfig.urgentElectricityPercentage ||
                (soc <= bConfig.urgentElectricityPercentage &&
                        soc % bConfig.urgentSocInterval == 0))

        // Urgent notices are limited by urgentNotificationLeastIntervalTime; a stored time of 0
        // means one has never been sent.
        val shouldSendUrgent = bConfig.urgentSocLastTime == 0L ||
                !FormatElapsed.isWithinLastMs(
                    bConfig.urgentSocLastTime,
                    bConfig.urgentNotificationLeastIntervalTime
                )
        // 紧急低电量
        if (isLowBattery && shouldSendUrgent) { ///紧急低电量
            bConfig.urgentSocLastTime = System.currentTimeMillis()
            LiveEvent.sendBmsNotifyRoutineLowPowerStatus()
        } else { ///普通电量
            val shouldSendRegular = bConfig.regularSocMessageLastTime == 0L ||
                    !FormatElapsed.isWithinLastMs(
                        bConfig.regularSocMessageLastTime,
                        bConfig.messagePushIntervalTime
                    )
            // Example: with regularMessagePushForElectricity = 10, SOC values 60 and 70 can push,
            // while 65 cannot.
            if (soc % bConfig.regularMessagePushForElectricity == 0 && shouldSendRegular) {
                bConfig.regularSocMessageLastTime = System.currentTimeMillis()
                LiveEvent.sendBmsNotifyRoutineStatus()
            }
            startTrueCapacityEvaluate()
        }
    }

    fun startTrueCapacityEvaluate(isReassess:Boolean = false,backtraceScope:Int = 25) { //backtraceScope 回溯
        val tempTrueCapacity = BmsInfoMainConfig.device.trueCapacity
        // Returns below 99%. Without isReassess it also returns when trueCapacity is already above
        // 0.5, so a stored value is only replaced on a forced pass.
        if (BmsInfoMainConfig.soc < 99 ||
            (!isReassess && !(-0.5f <= tempTrueCapacity && tempTrueCapacity <= 0.5f) && 0.0f < tempTrueCapacity)) return
        var hasOnCompleted = false
        var hasPastFullCharge = false
        // 遍历列表
        var index = 0
        // Scans from the front of powerChangeList. First it looks for a full, idle, charging
        // entry, then for a later entry at 95–100% with current above 0.5 and interval up to
        // 10000, and uses that entry's capacity.
        for (item in BmsInfoMainConfig.powerChangeList) {
            // This idle test and the current > 0.5 test below can never both hold for one item, so
            // the two matches are always different entries.
            if (item.soc == 100 && item.current in -0.5..0.5 && item.charging) {
                hasOnCompleted = true
            }
            if (hasOnCompleted
                && item.soc in  95..100
                && item.current > 0.5
                && item.interval in  0..10000
            ) {
                hasPastFullCharge = true
            }
            if (hasPastFullCharge) {
                BmsInfoMainConfig.device.trueCapacity = item.capacity.toFloat()
                return
            }
            index++
            if (index >= backtraceScope) {
                // 达到最大回溯范围时停止遍历
                break
            }
        }

    }

    fun getSnapshot(id:Long): BmsPowerChangeItem? {
        return snapshotList.find { it.id == id }
    }

    /**
     * Keeps a rolling history of status strings and sends a charger-disconnect notice at most once
     * after a charger status has been seen.
     */
    fun putPowerStatus(status: String) {
        // androidx CircularArray grows instead of discarding the oldest entry, so the oldest
        // entry is dropped here once more than 50 are held.
        circularPowerStatusList.addLast(status)
        if (circularPowerStatusList.size() > 50) circularPowerStatusList.popFirst()
        // A charger status allows the disconnect notice to be sent again.
        if (status == "充电器在位" || status == "充电中") chargerDisconnectTriggerOk = false
        // Returns until more than 5 statuses are held.
        if (circularPowerStatusList.size() <=  5) return
        // Once the disconnect notice is sent, later calls return here until a charger status arrives.
        if (chargerDisconnectTriggerOk) return
        // 统计频
        val list = circularPowerStatusList.toList()
        var count = 0
        for (item in list) {
            when (item) {
                "空载状态", "负载在位", "放电中" -> { count++ }
            }
            // Returns as soon as non-charger statuses reach 75% of the history. With 10 entries
            // the limit is 7.5, so the 8th such entry returns.
            if (count >= circularPowerStatusList.size() * 0.75) return
        }
        // 判断是否允许触发
        if (!(list.contains("充电器在位") || list.contains("充电中"))) {
            return
        }

        when (status) {
            "空载状态", "负载在位", "放电中" -> {
                if (!chargerDisconnectTriggerOk){
                    chargerDisconnectTriggerOk = true
                    LiveEvent.sendBmsNotifyStatusForChargingStarts(LiveEvent.Companion.SendChargingStartsType.chargerDisconnectTrigger)
                }
            }
        }


    }


    /**
     * Records each accepted SOC change as a SocChangeEvent with start and end snapshots, then
     * passes it to onSocChargeEvent.
     */
    object SocTracker {
        private const val MAX_REASONABLE_JUMP = 30
        private const val SUDDEN_DROP_THRESHOLD = 5
        /**
         * Used nowhere in putSoc.
         */
        private val MAX_SUDDEN_WINDOW_MS = TimeUnit.MINUTES.toMillis(300000L)
        /**
         * Starts at 0, so the first nonzero reading produces an event whose startSoc is 0.
         */
        private val lastSocRef = AtomicInteger(0)
        private val lastTimeRef = AtomicLong(System.currentTimeMillis())
        val socEventList = mutableListOf<SocChangeEvent>()
        private val lastSnapshotID = AtomicLong(0)
        private val consecutiveEventsSize = AtomicLong(0)
        fun putSoc(newSoc: Int) {
            val now = System.currentTimeMillis()
            val lastSoc = lastSocRef.get()
            val lastTime = lastTimeRef.get()
            // Milliseconds since the last accepted change, or since the object was created for the
            // first reading.
            val wasted = now - lastTime
            // A reading of 0 right after a value of 35 or more is dropped without updating the
            // stored SOC or time. For example, going from 40 to 0 is ignored, while going from 20
            // to 0 is recorded.
            if (newSoc == 0 &&lastSoc >= 35 ) return
            if (newSoc == lastSoc) return
            lastSocRef.set(newSoc)
            lastTimeRef.set(now)

            val tempItem =  BmsPowerChangeItem(BmsInfoMainConfig)
            //添加快照数据
            BmsStoreUtil.putPowerChange(tempItem)
            snapshotList.add(tempItem)
            val upSnapshotID = lastSnapshotID.getAndSet(tempItem.id)
            val eventId =  BmsInfoMainConfig.device.store.lastSocTrackerEventGenId++  //设备事件ID
            BmsInfoMainConfig.device.store.lastSocTrackerEventTime = now
            val soc = SocChangeEvent(
                eventId,
                lastSoc,
                newSoc,
                lastTime,
                now,
                wasted,
                upSnapshotID,
                tempItem.id,
                consecutiveEventsSize.addAndGet(1)
            )

            socEventList.add(soc)
            //回调
            onSocChargeEvent(newSoc,soc)
            XLog.i("SOC 变化   [%s]  -> %s", macMask(BmsInfoMainConfig.macAddress), soc.toString())
            // The device SOC is updated only after the notification callback has run.
            BmsInfoMainConfig.device.soc = soc.endSoc
        }
    }
}
