/*
 * Delegate for a Boolean config property that passes the property, old value and new value of
 * every assignment to config.updateKV.
 */
package com.cytador.kkbms.assistant

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class ApplicationConfigSpecialObservable96(
    dval: Boolean, private val config: ApplicationConfig
) : ObservableProperty<Boolean>(dval) {
    override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
        config.updateKV(property, oldValue, newValue)
    }
}
