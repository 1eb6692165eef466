/*
 * Copies the service tree of a BluetoothGatt into plain DeviceGattInfo objects. It walks services,
 * then their characteristics, then their descriptors.
 */
package com.cytador.kkbms.assistant.util

import android.bluetooth.BluetoothGatt

/**
 * 构建设备GATT信息对象
 * @param gatt BluetoothGatt实例
 * @return DeviceGattInfo对象
 */
fun buildDeviceGattInfo(gatt: BluetoothGatt): DeviceGattInfo {
    // gatt.services lists only discovered services, so before discovery finishes the snapshot
    // holds none.
    val services = gatt.services.map { service ->
        val characteristics = service.characteristics.map { characteristic ->
            val descriptors = characteristic.descriptors.map { descriptor ->
                GattDescriptorInfo(
                    uuid = descriptor.uuid,
                    value = descriptor.value
                )
            }
            // value is the cached byte array from the last read or notification, possibly null,
            // not a fresh read. It also stores the parent service UUID.
            GattCharacteristicInfo(
                uuid = characteristic.uuid,
                properties = characteristic.properties,
                permissions = characteristic.permissions,
                value = characteristic.value,
                descriptors = descriptors,
                serviceUUID = service.uuid
            )
        }
        GattServiceInfo(
            uuid = service.uuid,
            type = service.type,
            characteristics = characteristics
        )
    }
    // deviceName is always the literal "Unknown Device". Only the address comes from gatt.device.
    return DeviceGattInfo(
        deviceName = "Unknown Device",
        deviceAddress = gatt.device.address,
        services = services.toMutableList()
    )
}
