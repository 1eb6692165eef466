/*
 * Holds a snapshot of a Bluetooth device's GATT services and their characteristics. It is built
 * either from a live BluetoothGatt or from JSON, and Gson serialises it back with toJson. Query
 * methods flatten every service's characteristics, optionally keeping only those with a given
 * property bit. The filter methods return pruned copies of the services.
 */
package com.cytador.kkbms.assistant.util

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import com.elvishew.xlog.XLog
import com.google.gson.Gson

data class DeviceGattInfo(
    var deviceName: String?,
    var deviceAddress: String,
    var services: MutableList<GattServiceInfo> = mutableListOf()
) {
    /**
     * Delegates to the primary constructor with empty values, then replaces the address and
     * services with those from buildDeviceGattInfo(gatt). The name comes from the parameter rather
     * than from that result, so it stays null when the parameter is omitted.
     */
    constructor(gatt: BluetoothGatt, deviceName: String? = null) : this(
        deviceName = "",
        deviceAddress = "",
        services = mutableListOf()
    ) {
        val info = buildDeviceGattInfo(gatt)
        this.deviceName = deviceName
        deviceAddress = info.deviceAddress
        services = info.services
    }

    /**
     * Reads JSON in the shape toJson writes. If parsing or copying the fields throws, the error is
     * logged and the object keeps an empty name, an empty address and an empty service list.
     */
    constructor(json: String) : this(
        deviceName = "",
        deviceAddress = "",
        services = mutableListOf()
    ) {
        try {
            val gson = Gson()
            val other = gson.fromJson(json, DeviceGattInfo::class.java)
            deviceName = other.deviceName
            deviceAddress = other.deviceAddress
            services = other.services
        }catch (e:Exception){
            XLog.e(e)
        }
    }

    fun toJson(): String? {
       try {
           val gson = Gson()
           return gson.toJson(this)
       }catch (e:Exception){
           XLog.e(e)
        }
        return null
    }

    /**
     * Counts characteristics across all services, not the services themselves. For example,
     * services holding 3 and 1 characteristics give 4.
     */
    fun uuidSize(): Int {
        var sum = 0
        services.forEach {
            it.characteristics.forEach {
                sum += 1
            }
        }
        return sum
    }

    fun getAllCharacteristic(): List<GattCharacteristicInfo> {
        val list: ArrayList<GattCharacteristicInfo> = ArrayList()
        services.forEach { service ->
            service.characteristics.forEach { charact ->
                list.add(charact)
            }
        }
        return list
    }
    /**
     * In Kotlin, infix and binds tighter than >, so the property mask is applied first and the
     * result is compared with 0.
     */
    fun getAllNotifyCharacteristic(): List<GattCharacteristicInfo> {
        val list: ArrayList<GattCharacteristicInfo> = ArrayList()
        services.forEach { service ->
            service.characteristics.forEach { charact ->
                if (charact.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY > 0) {
                    list.add(charact)
                }
            }
        }
        return list
    }
    fun getAllReadCharacteristic(): List<GattCharacteristicInfo> {
        val list: ArrayList<GattCharacteristicInfo> = ArrayList()
        services.forEach { service ->
            service.characteristics.forEach { charact ->
                if (charact.properties and BluetoothGattCharacteristic.PROPERTY_READ > 0) {
                    list.add(charact)
                }
            }

        }
        return list
    }
    /**
     * Only PROPERTY_WRITE is tested, so a characteristic that allows only write-without-response
     * is left out.
     */
    fun getAllWriteCharacteristic(): List<GattCharacteristicInfo> {
        val list: ArrayList<GattCharacteristicInfo> = ArrayList()
        services.forEach { service ->
            service.characteristics.forEach { charact ->
                if (charact.properties and BluetoothGattCharacteristic.PROPERTY_WRITE > 0) {
                    list.add(charact)
                }
            }
        }
        return list
    }


    /**
     * Keeps a characteristic when any filter string is contained in its tag(). An empty filter
     * list matches nothing and gives an empty result.
     */
    fun filterServicesByProperties(filter: List<String>): List<GattServiceInfo> {
        return filterServicesByProperties {
            inputTag -> filter.any { it in inputTag.tag() }
        }
    }
    /**
     * Builds new GattServiceInfo objects that hold only the matching characteristics, and drops
     * any service left with none. The services field itself is left unchanged.
     */
    fun filterServicesByProperties(filter: (GattCharacteristicInfo) -> Boolean): List<GattServiceInfo> {
        val updatedServices = services.mapNotNull { service ->
            val filteredCharacteristics = service.characteristics.filter { filter(it) }
            if (filteredCharacteristics.isNotEmpty()) { // 只保留仍有特征的服务
                GattServiceInfo(
                    uuid = service.uuid,
                    type = service.type,
                    characteristics = filteredCharacteristics
                )
            } else {
                null // 无匹配特征则剔除整个服务
            }
        }
        return updatedServices
    }

    fun isNotEmpty():Boolean{
        return services.isNotEmpty()
    }
    fun isEmpty():Boolean{
        return services.isEmpty()
    }

    companion object
}
