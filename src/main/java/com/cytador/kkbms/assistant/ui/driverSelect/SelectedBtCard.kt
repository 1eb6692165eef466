/*
 * Holds the Compose state behind one selected Bluetooth device card, with each field held
 * separately so the UI can recompose when any one changes. A card starts with placeholder defaults
 * or is filled from a stored device row through create. Its device config is looked up on demand
 * from the current MAC address.
 */
package com.cytador.kkbms.assistant.ui.driverSelect

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf

import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.DeviceDatabase.t_DeviceEntity
import com.cytador.kkbms.assistant.util.BmsStore.DeviceConfig

data class SelectedBtCard(
    val showSelectBtCard: MutableState<Boolean> = mutableStateOf(false),

    val selectBtName: MutableState<String> = mutableStateOf("600300000000000000"),

    // BT Mac name
    val selectBtMacName: MutableState<String> = mutableStateOf("00:00:00:00:00:00"),
    val selectBtRssi: MutableState<Int> = mutableStateOf(0),

    val selectBtIsFav: MutableState<Boolean> = mutableStateOf(false),

    val selectBtCapacity: MutableState<String> = mutableStateOf("30"),
    val selectBtVoltage: MutableState<String> = mutableStateOf("60"),
    val soc: MutableIntState = mutableIntStateOf(0),
    val macAddress: MutableState<String> = mutableStateOf("00:00:00:00:00:00"),
    val bleName: MutableState<String> = mutableStateOf("N/A"),
    val userName: MutableState<String> = mutableStateOf(""),
) {
    /**
     * Computed on every read rather than stored, so it follows later changes to macAddress.
     */
    val device: DeviceConfig get() = BmsInfoMainConfig.getDevice(macAddress.value)

    companion object {
        // Copies a stored device row into a fresh card. The MAC fills both selectBtMacName and
        // macAddress, while the visibility and favourite flags keep their false defaults.
        fun create(deviceEntity: t_DeviceEntity): SelectedBtCard {
            val card = SelectedBtCard()
            card.selectBtName.value = deviceEntity.deviceSN
            card.selectBtMacName.value = deviceEntity.macAddress
            // RSSI is set to 0 here rather than read from the entity.
            card.selectBtRssi.value = 0
            card.selectBtCapacity.value = deviceEntity.capacity.toString()
            card.selectBtVoltage.value = deviceEntity.voltage.toString()
            card.soc.intValue = deviceEntity.soc
            card.macAddress.value = deviceEntity.macAddress
            card.bleName.value = deviceEntity.bleName
            card.userName.value = deviceEntity.name
            return card
        }
    }
}
