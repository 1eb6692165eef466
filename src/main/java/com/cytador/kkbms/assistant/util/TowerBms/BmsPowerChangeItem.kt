/*
 * Captures one battery snapshot (state of charge, voltage, capacity, temperatures and current) as
 * a record, and classifies it as charging, discharging or idle. A record can be empty, built from
 * a BmsInfoData reading, or built from a BmsInfoMainConfig. The two snapshot constructors share
 * per-device state looked up by MAC address. Each one computes interval from the device's
 * lastPowerChangeItemTime, then stores its own time there and takes the next id from
 * lastPowerChangeItemId, so records built in sequence get increasing ids and the gap to their
 * predecessor.
 */
package com.cytador.kkbms.assistant.util.TowerBms

import com.cytador.kkbms.assistant.BmsInfoMainConfig

data class BmsPowerChangeItem(
    var soc: Int,

    var time: Long = System.currentTimeMillis(),
    var charging: Boolean,

    var voltage: Double,

    var capacity: Double,

    var tMos: UByte,
    var tCellLow: Int,
    var tCellHigh: Int,
    var tEnv: Int,

    var current: Double,
    var interval: Int = 0,
    var id: Long,
) {
    // 空记录：使用默认设备的下一个记录编号
    constructor() : this(
        0,
        System.currentTimeMillis(),
        false,
        0.0,
        0.0,
        0u,
        0,
        0,
        0,
        0.0,
        0,
        BmsInfoMainConfig.device.lastPowerChangeItemId++
    )

    /**
     * Delegates to the primary constructor, leaving the default device's id counter untouched; this
     * record's id is then taken from its own device.
     */
    constructor(bmsInfoData: BmsInfoData) : this(0, System.currentTimeMillis(), false, 0.0, 0.0, 0u, 0, 0, 0, 0.0, 0, 0L) {
        this.soc = bmsInfoData.batteryStatus.soc.toInt();
        this.time = bmsInfoData.updateTime;
        this.charging = bmsInfoData.batteryStatus.charging;
        this.voltage = bmsInfoData.batteryStatus.voltage;
        this.capacity = bmsInfoData.battery8909Status.capacity;
        this.tMos = bmsInfoData.batteryStatus.tMos.toUByte();
        this.tCellLow = bmsInfoData.batteryStatus.tCellLow;
        this.tCellHigh = bmsInfoData.batteryStatus.tCellHigh;
        this.tEnv = bmsInfoData.batteryStatus.tEnv;
        this.current = bmsInfoData.batteryStatus.current;

        val device = BmsInfoMainConfig.getDevice(bmsInfoData.macAddress);

        // Milliseconds since this device's previous record, read before lastPowerChangeItemTime is
        // overwritten; gaps beyond Int range (about 24.8 days) are clamped to that range.
        this.interval = (this.time - device.lastPowerChangeItemTime).coerceIn(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong()).toInt();

        device.lastPowerChangeItemTime = this.time;
        this.id = device.lastPowerChangeItemId++;
    }

    /**
     * Same bookkeeping as the BmsInfoData constructor, but the timestamp comes from
     * bTRefreshTime[1], and the current time is used when that slot is 0.
     */
    constructor(bmsInfoData: BmsInfoMainConfig) : this(0, System.currentTimeMillis(), false, 0.0, 0.0, 0u, 0, 0, 0, 0.0, 0, 0L) {
        this.soc = bmsInfoData.batteryStatus.soc.toInt();
        val t1 = bmsInfoData.bTRefreshTime[1]
        this.time = if (t1 == 0L) System.currentTimeMillis() else t1;
        this.charging = bmsInfoData.batteryStatus.charging;
        this.voltage = bmsInfoData.batteryStatus.voltage;
        this.capacity = bmsInfoData.battery8909Status.capacity;
        this.tMos = bmsInfoData.batteryStatus.tMos.toUByte();
        this.tCellLow = bmsInfoData.batteryStatus.tCellLow;
        this.tCellHigh = bmsInfoData.batteryStatus.tCellHigh;
        this.tEnv = bmsInfoData.batteryStatus.tEnv;
        this.current = bmsInfoData.batteryStatus.current;

        val device = BmsInfoMainConfig.getDevice(bmsInfoData.macAddress);

        // Must run before the next line, which overwrites the previous time that this difference
        // depends on.
        this.interval = (this.time - device.lastPowerChangeItemTime).coerceIn(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong()).toInt();
        device.lastPowerChangeItemTime = this.time;

        this.id = device.lastPowerChangeItemId++;
    }

    /**
     * The 0.1 thresholds are inclusive here and in isDischarge but exclusive in isStill. So a
     * current of exactly 0.1 counts as charging, -0.1 counts as discharging, and 0.05 counts as
     * still.
     */
    fun isCharging():  Boolean {
        return isValid() && this.current >= 0.1;
    }

    fun isDischarge(): Boolean {
        return isValid() && this.current <= -0.1;
    }

    fun isStill(): Boolean {
        return isValid() && (this.current < 0.1 && this.current > -0.1);
    }

    /**
     * Zero or negative voltage always fails; otherwise the item fails only when the four
     * temperatures sum to zero and soc is 0 while not charging.
     */
    fun isValid(): Boolean {
        if (this.voltage <= 0.0) {
            return false;
        }

        val sum = this.tMos.toInt() + this.tCellLow + this.tCellHigh + this.tEnv;

        if (sum == 0) {
            if (this.soc == 0 && !this.charging) {
                return false;
            }
        }

        return true;
    }

    /**
     * Time is ignored, and two items with zero capacity never match, not even each other;
     * otherwise soc, capacity and charging must all be equal.
     */
    fun isSame(item: BmsPowerChangeItem?): Boolean {
        if (item == null) {
            return false;
        }

        if (item.soc != this.soc) {
            return false;
        }

        if (this.capacity == 0.0)
            return false;

        return item.capacity == this.capacity && item.charging == this.charging;
    }

    /**
     * Negative when the record's time lies in the future.
     */
    fun pastTimeMs(): Long {
        return System.currentTimeMillis() - this.time;
    }

    /**
     * Both bounds are inclusive, and a null bound leaves that side open.
     */
    fun ifRangeTime(startTime: Long? = null, endTime: Long? = null): Boolean {
        val rangeStartTime = startTime ?: Long.MIN_VALUE;
        val rangeEndTime = endTime ?: Long.MAX_VALUE;

        return (rangeStartTime <= this.time && this.time <= rangeEndTime);
    }
}


typealias BmsPowerChangeList = List<BmsPowerChangeItem>
