/*
 * Delegated Boolean property; each assignment, equal or not, hands property, old and new value on
 * to config.updateKV.
 */
package com.cytador.kkbms.assistant

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class ApplicationConfigObservable13(initialValue: Boolean, private val config: ApplicationConfig) :
	ObservableProperty<Boolean>(initialValue) {
	override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
		config.updateKV(property, oldValue, newValue)
	}
}
