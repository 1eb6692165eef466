/*
 * Delegated Boolean property: each assignment, including one repeating the current value, forwards
 * property, old and new value to config.updateKV.
 */
package com.cytador.kkbms.assistant

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class ApplicationConfigObservable10(initialValue: Boolean, private val config: ApplicationConfig) :
	ObservableProperty<Boolean>(initialValue) {
	override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
		config.updateKV(property, oldValue, newValue)
	}
}
