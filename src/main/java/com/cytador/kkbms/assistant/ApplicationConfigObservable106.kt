/*
 * Delegated String property: every assignment, even of an identical string, hands property, old
 * and new value to config.updateKV.
 */
package com.cytador.kkbms.assistant

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class ApplicationConfigObservable106(initialValue: String, private val config: ApplicationConfig) :
	ObservableProperty<String>(initialValue) {
	override fun afterChange(property: KProperty<*>, oldValue: String, newValue: String) {
		config.updateKV(property, oldValue, newValue)
	}
}
