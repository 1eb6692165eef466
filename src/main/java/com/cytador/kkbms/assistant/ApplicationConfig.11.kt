/*
 * Holds shared app-wide instances, all created together in declaration order when
 * ApplicationConfig is first accessed.
 */
package com.cytador.kkbms.assistant

import kotlin.properties.Delegates

object ApplicationConfig {

    val PushLogsList = PushLogsListManagement()

    /**
     * Anonymous SessionObject subclass with an empty body, so it only inherits SessionObject's
     * members.
     */
    val EthAddress = object : SessionObject() {

    }

    val DeviceSync = DeviceSyncObj()

    val PushMethod = PushMethod("聚合推送")

    val PushPushAdd = PushPushAdd()


}
