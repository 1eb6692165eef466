/*
 * Persists battery power data for the current device directory. Incoming power-change samples are
 * buffered, filtered into a change list, and a debounced store pass copies the new entries of four
 * event lists into database tables, tracking a last-stored id per list in the device config. Other
 * writers append BMS info records as JSON lines and write a device description file once. Each
 * write path ends in trimFileToMaxLines, which refreshes a recorded total file size and, at most
 * once per DAY, trims large files on a separate thread. State is shared through BmsInfoMainConfig,
 * notably the watermark lastPowerChangePutOutItemId, which putPowerChange reads and the store pass
 * advances.
 */
package com.cytador.kkbms.assistant.util.BmsStore

import com.elvishew.xlog.XLog
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.DAY
import com.cytador.kkbms.assistant.MINUTE
import com.cytador.kkbms.assistant.bPowerDbHelper
import com.cytador.kkbms.assistant.mContextFilesDir
import com.cytador.kkbms.assistant.util.BmsConfig.BmsPowerChangeEventItem
import com.cytador.kkbms.assistant.util.BmsConfig.PowerEventUtils
import com.cytador.kkbms.assistant.util.BmsConfig.SocChangeEvent
import com.cytador.kkbms.assistant.util.FsUtil
import com.cytador.kkbms.assistant.util.Shake
import com.cytador.kkbms.assistant.util.TowerBms.BmsInfoData
import com.cytador.kkbms.assistant.util.TowerBms.BmsPowerChangeItem
import com.cytador.kkbms.assistant.util.TowerBms.TowerSnItem
import java.io.File

class BmsStoreUtil {
    val bmsPowerChangeItemBufferList = mutableMapOf<Long, BmsPowerChangeItem>()

    companion object {

        // Records one sample. Every item goes into the raw buffer. Only valid items reach
        // powerChangeList, and only when that list is empty or when the item differs from the last
        // kept item and has an id above the watermark; each accepted item schedules a store pass.
        fun putPowerChange(item: BmsPowerChangeItem) {
            BmsInfoMainConfig.powerChangeBufferList.add(item)
            // Caps the raw buffer: once it passes 5000 entries the oldest 800 are dropped, so 5001
            // entries shrink to 4201.
            if (BmsInfoMainConfig.powerChangeBufferList.size > 5000) {
                BmsInfoMainConfig.powerChangeBufferList.let {
                    // copy the tail before clearing the backing list
                    val list = it.subList(800, it.size).toList()
                    it.clear()
                    it.addAll(list)
                }
            }
            // Invalid items are still kept in the raw buffer but never reach powerChangeList.
            if (!item.isValid()){
                return
            }
            val config = BmsInfoMainConfig
            try {
                val lastItem = BmsInfoMainConfig.powerChangeList.lastOrNull()
                if (lastItem == null) {
                    BmsInfoMainConfig.powerChangeList.add(item)
                    powerStatusStoreAsync()
                } else if (!item.isSame(lastItem) && item.id > config.device.lastPowerChangePutOutItemId) {
                    BmsInfoMainConfig.powerChangeList.add(item)
                    powerStatusStoreAsync()
                }
            } catch (e: Exception) {
                XLog.e("BmsInfoMainConfig.putPowerChange", e)
            }
        }


        // Returns without scheduling when Shake.getTimeoutRemainder for this key is 1000 or more;
        // otherwise it hands the pass to Shake.setRep under the same key with 5000.
        fun powerStatusStoreAsync() {
            val config = BmsInfoMainConfig

            /**
             * 防抖
             */
            if (Shake.getTimeoutRemainder("BmsStoreUtil.powerStatusSnapshotStoreAsync.BmsInfoMainConfig.PowerChangeList.add") >= 1000) {
                return
            }

            Shake.setRep("BmsStoreUtil.powerStatusSnapshotStoreAsync.BmsInfoMainConfig.PowerChangeList.add", 5000) {
                // Each task pairs a list with the id saved after its previous pass and a callback
                // that writes the new id back; macAddressID takes the device value when the task
                // is built.
                data class PowerSnapshotStoreTaskItem(
                    val lastStoreId: Long,
                    val list: List<Any>,
                    val storePath: String,
                    val macAddressID :Long = config.device.macAddressID,
                    val storeEndCallbeck: (Long) -> Unit,
                )

                try {
                    /**
                     * Without a device directory the whole pass is skipped and no stored id
                     * changes.
                     */
                    val basePath = BmsInfoMainConfig.deviceDirPath() ?: return@setRep
                    /**
                     * The fourth task reads and writes lastPowerChangePutOutItemId, so finishing
                     * it raises the watermark that putPowerChange checks.
                     */
                    mutableListOf(
                        PowerSnapshotStoreTaskItem(
                            config.device.store.lastSnapshotStoreId,
                            PowerEventUtils.snapshotList,
                            "$basePath/PowerSnapshotList.json"
                        ) { id ->
                            config.device.store.lastSnapshotStoreId = id
                        },
                        PowerSnapshotStoreTaskItem(
                            config.device.store.lastPowerEventStoreId,
                            PowerEventUtils.powerEventList.values.toList(),
                            "$basePath/PowerEventList.json"
                        ) { id ->
                            config.device.store.lastPowerEventStoreId = id
                        },
                        PowerSnapshotStoreTaskItem(
                            config.device.store.lastSocTrackerEventStoreId,
                            PowerEventUtils.SocTracker.socEventList.toList(),
                            "$basePath/PowerSocEventList.json"
                        ) { id ->
                            config.device.store.lastSocTrackerEventStoreId = id
                        },
                        PowerSnapshotStoreTaskItem(
                            config.device.lastPowerChangePutOutItemId,
                            BmsInfoMainConfig.powerChangeList.toList(),
                            "$basePath/PowerChangeList.json"
                        ) { id ->
                            config.device.lastPowerChangePutOutItemId = id
                        },
                    ).forEach { item ->
                        var lastStoreId = item.lastStoreId
                        /**
                         * 充放电事件
                         */
                        if (item.list.lastOrNull() is BmsPowerChangeEventItem) {
                            // The type of the list's last element selects the table. Only elements
                            // of that type with an id above the stored id are collected, and the
                            // new stored id is the id of the last collected element, not the
                            // largest: for ids [3, 7, 5] and stored id 4, both 7 and 5 are
                            // inserted and 5 is stored.
                            val list = mutableListOf<BmsPowerChangeEventItem>()
                            item.list.forEach { ite ->
                                (ite as? BmsPowerChangeEventItem)?.let {
                                    if (it.id>lastStoreId) {
                                        list.add(it)
                                    }
                                }
                            }
                            bPowerDbHelper.powerChangeEvent.insertPowerChangeSnapshot(list, item.macAddressID)
                            // 更新最后存储的ID
                            list.lastOrNull()?.id?.let { id ->
                                lastStoreId = id
                            }
                        }
                        /**
                         * 充放电过程
                         */
                        if(item.list.lastOrNull() is BmsPowerChangeItem){
                            // Power change samples are filtered the same way and go to the
                            // powerAllChangeEvent table.
                            val list = mutableListOf<BmsPowerChangeItem>()
                            item.list.forEach { ite ->
                                (ite as? BmsPowerChangeItem)?.let {
                                    if (it.id>lastStoreId) {
                                        list.add(it)
                                    }
                                }
                            }
                            bPowerDbHelper.powerAllChangeEvent.insertPowerChangeEvent(list.toList(), item.macAddressID)
                            // 更新最后存储的ID
                            list.lastOrNull()?.id?.let { id ->
                                lastStoreId = id
                            }
                        }
                        /**
                         * SOC事件
                         */
                        if (item.list.lastOrNull() is SocChangeEvent) {
                            // SOC events follow the same rule and go to the powerSocEvent table.
                            val list = mutableListOf<SocChangeEvent>()
                            item.list.forEach { ite ->
                                (ite as? SocChangeEvent)?.let {
                                    if(it.id>lastStoreId) {
                                        list.add(it)
                                    }
                                }
                            }
                            bPowerDbHelper.powerSocEvent.insertSocEvent(list.toList(), item.macAddressID)
                            // 更新最后存储的ID
                            list.lastOrNull()?.id?.let { id ->
                                lastStoreId = id
                            }
                        }
                        // For an empty list, or when nothing is newer, the callback receives the
                        // unchanged id.
                        item.storeEndCallbeck(lastStoreId)
                    }
                    trimFileToMaxLines()
                } catch (e: Exception) {
                    // An exception stops the remaining tasks, while tasks already finished have
                    // saved their new ids through their callbacks.
                    XLog.e("BmsStoreUtil.powerStatusStoreAsync", e)
                }
            }
        }

        // Appends power change items as JSON lines to PowerChangeList.json instead of the
        // database. It resumes from the index in powerChangePutLen and uses
        // lastPowerChangePutOutItemId as an id floor. Its Shake key differs from the one in
        // powerStatusStoreAsync, so the two do not share timing.
        fun powerStatusStoreAsync_____rm() {

            /**
             * 防抖
             */
            if (Shake.getTimeoutRemainder("BmsStoreUtil.powerStatusStoreAsync.BmsInfoMainConfig.PowerChangeList.add") >= 1000) {
                return
            }

            Shake.setRep("BmsStoreUtil.powerStatusStoreAsync.BmsInfoMainConfig.PowerChangeList.add", 5000) {
                val basePath = BmsInfoMainConfig.deviceDirPath() ?: return@setRep

                val path = "$basePath/PowerChangeList.json"
                // A leading newline separates new lines from existing content, and the trailing
                // newline is trimmed. Two items written to an existing file give "\n{a}\n{b}".
                var str = if (FsUtil.existsContext(path)) "\n" else ""
                for (i in BmsInfoMainConfig.powerChangePutLen.get()..<BmsInfoMainConfig.powerChangeList.size) {
                    val item = BmsInfoMainConfig.powerChangeList.getOrNull(i)
                    if (item != null && item.isValid()) {
                        // An item whose id equals the watermark is still written. Both counters
                        // advance with each written item, so the next run starts after the last
                        // written index.
                        if(BmsInfoMainConfig.device.lastPowerChangePutOutItemId <= item.id){
                            str += Gson().toJson(item) + "\n"

                            BmsInfoMainConfig.device.lastPowerChangePutOutItemId = item.id
                            BmsInfoMainConfig.powerChangePutLen.set(i + 1)
                        }
                    }
                }
                FsUtil.writeContextTxt(
                    path,
                    str.trimEnd('\n'),
                    true
                )
                trimFileToMaxLines()
            }
        }

        /**
         * 6个变量的特征表达
         */
        fun getRecentItems6(recentItems: List<Float>): List<Float> {
            // With six or more values, returns the minimum, the values at size/4 and size/2, the
            // mean, the value at 3*size/4, and the maximum. For 1..8 this gives [1, 3, 5, 4.5, 7,
            // 8], with the mean not in sorted position. Fewer than six values yield [100].
            val sorted = recentItems.sorted()
            val size = sorted.size
            val arrayList = ArrayList<Float>()
            if (size >= 6) {
                arrayList.addAll(
                    listOf(
                        sorted.first(),
                        sorted.get((size * 1 / 4)),
                        sorted.get((size * 2 / 4)),
                        sorted.average().toFloat(),
                        sorted.get((size * 3 / 4)),
                        sorted.last(),
                    )
                )
            } else {
                arrayList.add(0, 100f)
            }
            // Kotlin's Float ordering sorts NaN last, and any NaN input makes the mean NaN. This
            // filter drops those entries, so the result can have fewer than six values.
            return arrayList.filter { !it.isNaN() }
        }

        fun trimFileToMaxLines(maxLines: Int = 1200) {
            val bsic = BmsInfoMainConfig.device
            val basePath = BmsInfoMainConfig.deviceDirPath() ?: return
            val files = listOf(
                "$basePath/LocationDataList.json",
                "$basePath/PowerChangeList.json",
                "$basePath/bmsInfo.json",
                "$basePath/device.json",

                "$basePath/PowerSnapshotList.json",
                "$basePath/PowerEventList.json",
                "$basePath/PowerSocEventList.json",
            )
            // Within 30 minutes after the last cleaning, the total byte size of the seven files is
            // recomputed into storeBmsDataFileSize; outside that window the stored figure is left
            // unchanged.
            if (bsic.lastCleanedStoreTime + 30 * MINUTE > System.currentTimeMillis()) {
                bsic.storeBmsDataFileSize = 0f
                files.forEach { file ->
                    bsic.storeBmsDataFileSize += (getFileStatus(file)?.length() ?: 0)
                }
            }
            // Cleaning runs at most once per DAY. The timestamp is set before the thread starts,
            // so calls made while it runs return here.
            if (bsic.lastCleanedStoreTime + DAY > System.currentTimeMillis()) {
                return
            }
            bsic.lastCleanedStoreTime = System.currentTimeMillis()
            Thread {
                var total = 0L
                files.forEach { file ->
                    val fileSize = getFileStatus(file)?.length() ?: 0
                    total += fileSize
                    // Each file of 2 MiB or more is trimmed to maxLines, which defaults to 1200.
                    // The total adds up sizes measured before any trimming.
                    if (fileSize >= 2 * 1024 * 1024) {
                        FsUtil.trimContextFileToMaxLines(file, maxLines)
                        XLog.d("trimFileToMaxLines::${file}")
                    }
                }
                // A single 3 MiB file among others totalling 12 MiB is trimmed alone, while any
                // mix reaching 15 MiB trims every file, including small ones and those just
                // trimmed.
                if (total >= 15 * 1024 * 1024) {
                    // 总大小超过 15MB 将会全部裁剪
                    files.forEach { file ->
                        FsUtil.trimContextFileToMaxLines(file, maxLines)
                        XLog.d("trimFileToMaxLines::${file}")
                    }
                }
            }.start()
        }

        fun getFileStatus(filePath: String): File? {
            // Paths resolve against mContextFilesDir. A missing file yields null, which the size
            // sums count as 0.
            val file = File(mContextFilesDir, filePath)
            return if (file.exists()) {
                file
            } else {
                null
            }
        }

        // Writes device.json only when it does not exist yet, so later changes to the SN, MAC
        // address or gatt list are not written to it by this method.
        fun storeTowerSnItem() {
            try {
                val basePath = BmsInfoMainConfig.deviceDirPath() ?: return
                val path = "$basePath/device.json"
                if (!FsUtil.existsContext(path)) {
                    val jsonObj = JsonObject().apply {
                        val gattListJson = JsonObject()
                        BmsInfoMainConfig.gattList.forEach {
                            // Each gattList entry becomes a string property of the nested gattList
                            // object.
                            gattListJson.addProperty(it.key, it.value)
                        }
                        addProperty("deviceSN", BmsInfoMainConfig.deviceSN)
                        addProperty("macAddress", BmsInfoMainConfig.macAddress)
                        addProperty("capacityModel", BmsInfoMainConfig.device.capacityModel)
                        addProperty("seriesJoin", BmsInfoMainConfig.device.seriesJoin)
                        add("gattList", gattListJson)
                        addProperty("time", System.currentTimeMillis())
                        add(
                            "towerItem", Gson().toJsonTree(
                                TowerSnItem.formatSN(BmsInfoMainConfig.deviceSN),
                                TowerSnItem::class.java
                            )
                        )
                    }
                    FsUtil.writeContextTxt(
                        path,
                        jsonObj.toString(),
                        false
                    )
                    trimFileToMaxLines()
                }
            } catch (e: Exception) {
                // Failures are only printed, and the caller sees no error.
                e.printStackTrace()
            }
        }


        // Appends one JSON record per call to bmsInfo.json, prefixed with a newline so records
        // stay on separate lines. Invalid data or a null toJson result writes nothing and skips
        // the trim.
        fun putBmsInfoData(data: BmsInfoData) {
            if (!data.isValid()){
                return
            }
            val basePath = BmsInfoMainConfig.deviceDirPath() ?: return
            val path = "$basePath/bmsInfo.json"
            val str = data.toJson() ?: return
            FsUtil.writeContextTxt(
                path,
                "\n" + str,
                true
            )
            trimFileToMaxLines()
        }

    }

}
