/*
 * Stores a power-change snapshot of BmsInfoMainConfig on every call, but runs the backup only when
 * the last backup time is 0 or at least 180000 ms old; a backup 2 minutes ago means the snapshot
 * is stored and the backup is skipped.
 */
package com.cytador.kkbms.assistant

import com.cytador.kkbms.assistant.util.BmsStore.BmsStoreUtil
import com.cytador.kkbms.assistant.util.TowerBms.BmsPowerChangeItem

/**
 * 保存电量变化，距上次备份超过3分钟（或从未备份）时备份数据
 * */
fun savePowerChangeAndBackup(func: BmsInfoMainConfigFunc) {
    kotlin.run {
        val powerChangeItem = BmsPowerChangeItem(BmsInfoMainConfig)
        BmsStoreUtil.putPowerChange(powerChangeItem)
        val now = System.currentTimeMillis()
        val lastUpdateTime = BmsInfoMainConfig.device.lastUpdateBackupDataStore
        if (now - lastUpdateTime >= 60 * 1000 * 3 || lastUpdateTime == 0L) {
            func.backupStore()
        }
    }
}
