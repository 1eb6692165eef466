/*
 * Keeps one stored record per device, keyed by MAC address, in a single MMKV store, and exposes
 * the records as Compose-observable objects. load fills a concurrent map from the user's device
 * history once per instance. getAll adds any history entries still missing and returns them
 * ordered by connectDeviceNextID. Each OpenDriveBind keeps its fields in the shared kv under keys
 * prefixed by its normalized address, and its update callback stamps lastUpdateTime, plus rssi
 * timestamps, on writes. setRssi and remove act on the indexed records and their stored keys.
 */
package com.cytador.kkbms.assistant.util.BmsStore

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import com.dylanc.mmkv.MMKVOwner
import com.dylanc.mmkv.MMKVOwnerSub
import com.elvishew.xlog.XLog
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.DeviceDatabase.MacAddressUtils
import com.cytador.kkbms.assistant.bContextFilesDirInitOK
import com.cytador.kkbms.assistant.mContextFilesDir
import com.cytador.kkbms.assistant.mPackageName
import com.cytador.kkbms.assistant.util.FsUtil
import com.cytador.kkbms.assistant.util.longToMac
import com.cytador.kkbms.assistant.util.macToLong
import com.tencent.mmkv.MMKV
import java.io.File
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

class DriveBindIndexHelper : MMKVOwner(mmapID = "drive-bind-index") {

    /**
     * getDeviceIndexRoot reads only global paths, not this instance's fields, so it can run here
     * during construction.
     */
    override val kv: MMKV =
        MMKV.mmkvWithID(mmapID, getDeviceIndexRoot().toString())

    private val indexMap = ConcurrentHashMap<Long, OpenDriveBind>()
    private var isLoadOK = AtomicBoolean(false)

    /**
     * Fallback record returned by get on bad input; load registers it in indexMap and getAll
     * filters it out by its ID.
     */
    private val deviceDefault = OpenDriveBind("FF:FF:FF:FF:FF:FF")

    operator fun get(mac: String): OpenDriveBind {
        return try {
            load()
            mac.macToLong() ?: return deviceDefault

            // The record is initialized but not put into indexMap, so each call returns a separate
            // object that setRssi and getAll only reach if the address is also in the history
            // list.
            OpenDriveBind(mac).let {
                it.initBind()
                it
            }
        } catch (e: Throwable) {
            XLog.e("绑定设备错误 <OpenDriveBind :: $mac> ", e)
            deviceDefault
        }

    }

    fun getAll(): List<OpenDriveBind> {
        val result = mutableListOf<OpenDriveBind>()
        load()


        // Unparsable history keys map to 0L; only IDs absent from indexMap get a new record, so
        // records created by load are reused.
        BmsInfoMainConfig.userHistoryDeviceKeysList.map { it.macToLong() ?: 0L }.forEach {
            if (!indexMap.containsKey(it)) {
                OpenDriveBind(it.longToMac()!!).let { r ->
                    r.initBind()
                    indexMap[it] = r
                }
            }
        }

        indexMap.values.toList().filter { it.macAddressID != deviceDefault.macAddressID }.let { result.addAll(it) }

        if (result.size > 1)
            // Sorting by the negated key gives descending order: connectDeviceNextID values 3, 7,
            // 5 come out as 7, 5, 3.
            result.sortBy { -it.connectDeviceNextID }

        return result
    }

    @Synchronized
    fun load() {
        // getAndSet makes loading run only once per instance; a concurrent second caller waits
        // until the first has filled indexMap.
        if (isLoadOK.getAndSet(true)) {
            return
        }

        indexMap[deviceDefault.macAddressID] = deviceDefault

        // Uppercasing before building the set drops history entries that differ only in letter
        // case.
        BmsInfoMainConfig.userHistoryDeviceKeysList.map { it.uppercase() }.toMutableSet().forEach {
            try {
                OpenDriveBind(it).let { r ->
                    indexMap[r.macAddressID] = r
                    r.initBind()
                }
            } catch (e: Throwable) {
                XLog.e("DriveBindIndexHelper < $it >", e)
            }

        }
    }

    fun setRssi(macAddress: String, rssi: Int) {
        macAddress.macToLong()?.let { indexMap[it] }?.run {
            // Zero is written straight to the store and pushed to the UI even when the stored
            // value is already 0; a nonzero value is assigned only when it differs from the stored
            // one.
            if (rssi == 0) {
                kv.encode("$macAddressKey.rssi", rssi)
                rssiBindUI.value = rssi.toString()
            } else if (this.rssi != rssi) {
                this.rssi = rssi
                rssiBindUI.value = rssi.toString()
            }
        }
    }

    fun setRssi(rssi: Int) {
        // Applies the reading to whichever address BmsInfoMainConfig.macAddress currently holds.
        setRssi(BmsInfoMainConfig.macAddress, rssi)
    }

    fun remove(mac: String) {

        // "aa:bb-cc:dd:ee:ff" becomes "AABBCCDDEEFF"; every stored key containing "AABBCCDDEEFF."
        // is deleted. The indexMap entry is dropped too.
        val macKey = mac.uppercase().replace(":", "").replace("-", "")
        mac.macToLong()?.let { indexMap.remove(it) }
        kv.allKeys()?.filter {
            it.contains("$macKey.")
        }?.forEach {
            kv.remove(it)
        }
    }

    /**
     * One device's persisted fields, each a delegate over the outer store under a key prefixed by
     * subID. The callback writes lastUpdateTime for every key except lastUpdateTime itself and
     * returns false only for that key. For rssi it also stores lastRssiUpdateTime and updates the
     * Compose timestamp of the indexed record.
     */
    inner class OpenDriveBind(macAddressInput: String) : MMKVOwnerSub(
        subID = MacAddressUtils.normalize(macAddressInput),
        updateCheckCallback = { _, key, subID, separator, keyFlag ->
            // Every write except to lastUpdateTime itself refreshes lastUpdateTime
            val list = listOf("lastUpdateTime")

            if (key !in list) {
                // Writing through the outer kv rather than a delegate keeps the timestamp write
                // out of the delegate path.
                this@DriveBindIndexHelper.kv.encode(subID + separator + "lastUpdateTime", System.currentTimeMillis())
            }
            Log.d("OpenDriveBind", "$keyFlag 已更新")
            if (key == "rssi") {
                this@DriveBindIndexHelper.kv.encode(subID + separator + "lastRssiUpdateTime", System.currentTimeMillis())
                // Besides the stored timestamp, an rssi write pushes the time into the Compose
                // state of the indexed object for this subID.
                MacAddressUtils.formatDisplay(subID).macToLong()?.let { this@DriveBindIndexHelper.indexMap[it] }
                    ?.lastRssiUpdateTimestamp?.value = System.currentTimeMillis()
            }

            key !in list
        }
    ) {
        // All records share the outer store, so every device's keys sit in one MMKV file, kept
        // apart by the subID prefix.
        override val kv: MMKV = this@DriveBindIndexHelper.kv

        private val macAddressBind: String = MacAddressUtils.formatDisplay(macAddressInput, ':')

        val isInitComplete: Boolean by mmkvBool(false)
        var isXiaoHaDrive: Boolean by mmkvBool(false)

        val macAddress: String by mmkvString(macAddressBind)
        val macAddressKey: String by mmkvString(MacAddressUtils.normalize(macAddressBind, "NotMac"))
        val macAddressID: Long by mmkvLong(macAddressBind.macToLong() ?: 0L)

        val createTime: Long by mmkvLong(System.currentTimeMillis())
        var deviceSN: String by mmkvString("")
        var name: String by mmkvString("")
        var bleName: String by mmkvString("")
        var lastOpenTime: Long by mmkvLong(System.currentTimeMillis())
        var connectDeviceNextID: Long by mmkvLong(0)

        var lastUpdateTime: Long by mmkvLong(System.currentTimeMillis())
        var lastRssiUpdateTime: Long by mmkvLong(System.currentTimeMillis())
        // Seeded from the stored value when the object is built; afterwards only the rssi callback
        // moves it forward.
        val lastRssiUpdateTimestamp: MutableState<Long> = mutableLongStateOf(lastRssiUpdateTime)

        var rssi: Int by mmkvInt(0)
        // Starts at "0" rather than the stored rssi; only setRssi changes it.
        var rssiBindUI = mutableStateOf("0")

        var soc: Int by mmkvInt(0)
        var capacity: Int by mmkvInt(20)
        var voltage: Int by mmkvInt(48)
        var isDeviceBasedRS485: Boolean by mmkvBool(false)

        // Default is a sibling of the index directory: a root ending in device/drive-bind-index
        // gives device/<macAddressKey>, with canonicalPath resolving the "..".
        var devicePath: String by mmkvString(
            File(Paths.get(this@DriveBindIndexHelper.getDeviceIndexRoot().toString(), "..", macAddressKey).toString()).canonicalPath
        )

        val selected: MutableState<Boolean> = mutableStateOf(false)

        // Picks the first non-empty of name, deviceSN, bleName and keeps its last 30 characters,
        // so a 40-character name loses its first 10.
        val nameOrder: String get() {
            return if (name.isNotEmpty()) {
                name.takeLast(30)
            } else if (deviceSN.isNotEmpty()) {
                deviceSN.takeLast(30)
            } else if (bleName.isNotEmpty()) {
                bleName.takeLast(30)
            } else {
                "N/A"
            }
        }

        fun updateBindDev(openDevice: DeviceConfig) {
            try {
                if (openDevice.macKey == "device.default") {
                    return
                }
                // The name is copied even when empty, whereas deviceSN and bleName are copied only
                // when non-empty.
                if (openDevice.userDeviceNameRedirect != name) {
                    name = openDevice.userDeviceNameRedirect
                }

                if (openDevice.deviceSN != deviceSN && openDevice.deviceSN.isNotEmpty()) {
                    deviceSN = openDevice.deviceSN
                }
                if (openDevice.bleName != bleName && openDevice.bleName.isNotEmpty()) {
                    bleName = openDevice.bleName
                }
                if (voltage != openDevice.ratedVoltage) {
                    voltage = openDevice.ratedVoltage
                }
                if (lastOpenTime != openDevice.lastOpenTime) {
                    lastOpenTime = openDevice.lastOpenTime
                }
                if (capacity != openDevice.ratedCapacity) {
                    capacity = openDevice.ratedCapacity
                }
                if (soc != openDevice.soc) {
                    soc = openDevice.soc
                }
                if (isXiaoHaDrive != openDevice.isDeviceBasedXiaoHa) {
                    isXiaoHaDrive = openDevice.isDeviceBasedXiaoHa
                }
                if (isDeviceBasedRS485 != openDevice.isDeviceBasedRS485) {
                    isDeviceBasedRS485 = openDevice.isDeviceBasedRS485
                }
            } catch (e: Throwable) {

            }
        }

        fun initBind() {
            if (isInitComplete) {
                return
            }

            // Identity keys are written directly under "$subID$separator", reading macAddressKey
            // and macAddressID through their delegates, which fall back to their defaults when
            // nothing is stored.
            kv.encode(
                "$subID$separator" + "devicePath",
                File(
                    Paths.get(
                        this@DriveBindIndexHelper.getDeviceIndexRoot().toString(),
                        "..",
                        macAddressKey
                    ).toString()
                ).canonicalPath
            )
            kv.encode("$subID$separator" + "macAddress", macAddressBind)
            kv.encode("$subID$separator" + "macAddressKey", macAddressKey)
            kv.encode("$subID$separator" + "macAddressID", macAddressID)
            kv.encode("$subID$separator" + "createTime", System.currentTimeMillis())
            // The flag is set before the directory check, so later calls return early even if no
            // device data was found.
            kv.encode("$subID$separator" + "isInitComplete", true)

            // Only when a device directory already exists are its config values copied in, and
            // createTime is replaced by that device's firstInsertTime.
            if (FsUtil.exists(devicePath)) {
                BmsInfoMainConfig.getDevice(macAddressBind).let {
                    updateBindDev(it)
                    kv.encode("$subID$separator" + "createTime", it.firstInsertTime)
                }
            }
        }
    }

    // -----------
    fun getDeviceIndexRoot(): Path {
        // Fallback root built from mPackageName, or from a fixed path when it is null.
        var defaultRoot = Paths.get(mPackageName ?: "/data/data/com.cytador.kkbms.assistant/files", "device", "drive-bind-index")
        runCatching {
            // Once the context files directory has been initialized, it replaces the package-based
            // fallback.
            if (bContextFilesDirInitOK.get()) {
                defaultRoot = Paths.get(mContextFilesDir.toString(), "device", "drive-bind-index")
            }
        }.onFailure {
            XLog.e("DeviceConfig.deviceRoot", it)
        }

        return try {

            // A non-empty MMKV root wins: the result is that root, then "..", then
            // device/drive-bind-index, left unresolved; any exception returns the fallback.
            val getRoot = MMKV.getRootDir()
            if (getRoot.isNotEmpty()) {
                Paths.get(getRoot, "..", "device", "drive-bind-index")
            } else {
                defaultRoot
            }
        } catch (e: Exception) {
            defaultRoot
        }
    }

}
