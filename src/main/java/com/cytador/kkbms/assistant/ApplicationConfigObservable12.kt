/*
 * Delegated Boolean property: every set, even to the value it already holds, is forwarded to
 * config.updateKV with old and new.
 */
package com.cytador.kkbms.assistant

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class ApplicationConfigObservable12(initialValue: Boolean, private val config: ApplicationConfig) :
	ObservableProperty<Boolean>(initialValue) {
	override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
		config.updateKV(property, oldValue, newValue)
	}
}
