/*
 * Delegated Boolean property that passes property, old and new value to config.updateKV after
 * every assignment, unchanged values included.
 */
package com.cytador.kkbms.assistant

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class ApplicationConfigObservable110(initialValue: Boolean, private val config: ApplicationConfig) :
	ObservableProperty<Boolean>(initialValue) {
	override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
		config.updateKV(property, oldValue, newValue)
	}
}
