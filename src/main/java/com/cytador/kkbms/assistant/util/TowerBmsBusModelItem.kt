/*
 * Describes one command entry with its label, id, type, level, raw frame bytes and grouping, and
 * derives its visibility and icon from the id. The companion looks entries up in
 * mTowerBmsBusModelItemList and mTowerBmsBusModelSeriesJoinSizeComdTb by type plus id, className
 * or switch state. It also builds ad-hoc entries for custom commands and for the "show all" filter
 * button. Because data is a ByteArray, equals and hashCode are written by hand so that two entries
 * holding the same bytes compare equal.
 */
package com.cytador.kkbms.assistant.util

import com.cytador.kkbms.assistant.R
import com.cytador.kkbms.assistant.bConfig

/**
 * Used as a value with content equality, so equals and hashCode below must be kept in step with
 * the constructor properties whenever a field is added.
 */
data class TowerBmsBusModelItem(
    val name: String,
    val id: String,
    val isDisable: Boolean = false,
    val type: String = "",
    val level: Int,

    val data: ByteArray,
    val rechargeableAuth: Boolean = false,

    /** 集团权限 */
    val levelDescription: String,
    val description: String,
    val index: Int,
    val className: String,
    /** 是否默认隐藏 */
    val hide: Boolean = false,

    /** 开关类指令 开 & 关 ( null 代表没有开关，单一命令) */
    val switch: Boolean? = null,
    /*** 是否断开所有连接 */
    val isDisconnect: Boolean? = null,
) {
    /** The form util/TowerBmsBusModel.kt builds its command list with; its EF 01 frames (and the
     * entries without a frame) are the TB protocol of BmsBusModelCommandTB, the '~' ASCII frames have no type. */
    constructor(
        title: String, command: String, hvalue: ByteArray?, info: String, desc: String, index: Int, value: Int,
        isDef: Boolean, isSetting: Boolean = false, subTitle: String, remark: String, isChecked: Boolean, isOpen: Boolean?,
    ) : this(
        name = title, id = command, type = if (hvalue?.firstOrNull() == 0x7e.toByte()) "" else "TB", level = value, data = hvalue ?: byteArrayOf(), rechargeableAuth = isSetting,
        levelDescription = info, description = desc, index = index, className = subTitle, hide = !isDef, switch = isOpen,
    )

    /** 是否隐藏 */
    val isHide: Boolean
        get() {
            // Visibility here depends only on the configured prohibited ids, not on the hide
            // field. For example, an entry with hide = false is still hidden when its id is in
            // that collection.
            return bConfig.prohibitedInstructions.contains(id)
        }

    val icon: Int
        get() {
            // Case-sensitive substring tests run in this order and the first hit wins, so an id
            // containing both "@voltage" and "parameter-settings" gets the voltage icon. Anything
            // unmatched, including an empty id, falls through to the show-all icon.
            return if (id.contains("discharge-mos")) {
                R.drawable.ic_comd_discharge
            } else if (id.contains("charging-mos")) {
                R.drawable.ic_comd_charging
            } else if (id.contains("equilibrium-mos")) {
                R.drawable.ic_comd_equilibrium
            } else if (id.contains("charging-match-flag")) {
                R.drawable.ic_comd_match_flag
            } else if (id.contains("clear-warning")) {
                R.drawable.ic_comd_clear_warning
            } else if (id.contains("shutdown")) {
                R.drawable.ic_comd_shutdown
            } else if (id.contains("factory-settings")) {
                R.drawable.ic_comd_factory_settings
            } else if (id.contains("@routine")) {
                R.drawable.ic_comd_routine_parameter
            } else if (id.contains("@voltage")) {
                R.drawable.ic_comd_voltage_config
            } else if (id.contains("@current")) {
                R.drawable.ic_comd_circuit_voltmeter
            } else if (id.contains("@Temperature")) {
                R.drawable.ic_comd_thermo_dynamic_outline
            } else if (id.contains("@ClearLoop")) {
                R.drawable.ic_comd_recycle
            } else if (id.contains("parameter-settings")) {
                R.drawable.ic_comd_parameter_settings
            } else {
                R.drawable.ic_comd_show_all
            }
        }

    /** Compares data by content; isDisconnect is not part of equality. */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as TowerBmsBusModelItem

        if (isDisable != other.isDisable) return false
        if (level != other.level) return false
        if (rechargeableAuth != other.rechargeableAuth) return false
        if (index != other.index) return false
        if (hide != other.hide) return false
        if (switch != other.switch) return false
        if (name != other.name) return false
        if (id != other.id) return false
        if (type != other.type) return false
        // contentEquals compares the bytes themselves. The generated data-class equals would
        // compare array references, so two entries built from separate but identical frames would
        // differ.
        if (!data.contentEquals(other.data)) return false
        if (levelDescription != other.levelDescription) return false
        if (description != other.description) return false
        if (className != other.className) return false

        return true
    }

    /**
     * Hashes exactly the fields equals compares, with data hashed by content, so equal entries
     * hash alike. isDisconnect is left out here as well.
     */
    override fun hashCode(): Int {
        var result = isDisable.hashCode()
        result = 31 * result + level
        result = 31 * result + rechargeableAuth.hashCode()
        result = 31 * result + index
        result = 31 * result + hide.hashCode()
        // A null switch contributes 0, so entries without an on/off state still hash consistently.
        result = 31 * result + (switch?.hashCode() ?: 0)
        result = 31 * result + name.hashCode()
        result = 31 * result + id.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + data.contentHashCode()
        result = 31 * result + levelDescription.hashCode()
        result = 31 * result + description.hashCode()
        result = 31 * result + className.hashCode()
        return result
    }


    companion object {
        fun getBtnById(type: String, id: String): TowerBmsBusModelItem? {
            // The main list is searched first, and the series list is consulted only when the main
            // list has no entry with this type and id. Null comes back when neither list has one.
            return mTowerBmsBusModelItemList.value.firstOrNull { it.type == type && it.id == id }
                ?: mTowerBmsBusModelSeriesJoinSizeComdTb.value.firstOrNull { it.type == type && it.id == id }
        }


        val allTypeList: List<String>
            get() {
                // Recomputed on every read: empty types are dropped and distinct keeps first-seen
                // order, so the result follows the main list's order. Entries of the series list
                // are not included.
                return mTowerBmsBusModelItemList.value.filter { it.type.isNotEmpty() }
                    .map { it.type }
                    .distinct()
                    .toMutableList()
            }

        fun any(
            data: ByteArray,
            name: String? = "自定义命令",
            type: String = "ALL",
            id: String = "any"
        ): TowerBmsBusModelItem {
            // The name falls back to the default label when null is passed explicitly. The entry
            // gets level 3, switch true, index 0 and an empty className.
            return TowerBmsBusModelItem(
                name = name ?: "自定义命令",
                id = id,
                isDisable = false,
                type = type,
                level = 3,
                data = data,
                rechargeableAuth = false,
                levelDescription = "",
                description = "",
                index = 0,
                className = "",
                hide = false,
                switch = true,
                isDisconnect = null
            )
        }

        /**
         * A getter, so each read builds a new instance, but because equals works by content those
         * instances still compare equal. Its empty id and empty data mean it carries no frame.
         */
        val flagALLBtn: TowerBmsBusModelItem
            get() = TowerBmsBusModelItem(
                name = "显示全部",
                id = "",
                type = "ALL",
                isDisable = false,
                level = 0,
                data = byteArrayOf(),
                rechargeableAuth = false,
                levelDescription = "",
                description = "",
                index = 999,
                className = "显示全部",
                hide = false,
                switch = null,
                isDisconnect = null
            )

        fun getBtn(type: String, className: String): TowerBmsBusModelItem? {
            // Ignores switch, so for an on/off pair sharing a className it returns whichever entry
            // comes first in the list.
            val findFirst = mTowerBmsBusModelItemList.value.firstOrNull { it.type == type && it.className == className }
            return findFirst
        }

        fun getBtn(type: String, className: String, b: Boolean?): TowerBmsBusModelItem? {
            return mTowerBmsBusModelItemList.value.firstOrNull {
                // Passing b = null matches only entries without an on/off state, not any entry.
                it.type == type && it.className == className && it.switch == b
            }
        }


    }
}
