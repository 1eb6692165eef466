/*
 * Delegate for a String config property that passes the property, old value and new value of every
 * assignment to config.updateKV.
 */
package com.cytador.kkbms.assistant

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class ApplicationConfigSpecialObservable99(
    dval: String, private val config: ApplicationConfig
) : ObservableProperty<String>(dval) {
    override fun afterChange(property: KProperty<*>, oldValue: String, newValue: String) {
        config.updateKV(property, oldValue, newValue)
    }
}
