/*
 * Delegate for a Long config property that passes the property, old value and new value of every
 * assignment to config.updateKV.
 */
package com.cytador.kkbms.assistant

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class ApplicationConfigSpecialObservable95(
    dval: Long, private val config: ApplicationConfig
) : ObservableProperty<Long>(dval) {
    override fun afterChange(property: KProperty<*>, oldValue: Long, newValue: Long) {
        config.updateKV(property, oldValue, newValue)
    }
}
