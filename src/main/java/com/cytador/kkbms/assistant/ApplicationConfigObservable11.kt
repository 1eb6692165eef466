/*
 * Delegated Boolean property; the initial value is stored silently, and each later set calls
 * config.updateKV with old and new.
 */
package com.cytador.kkbms.assistant

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class ApplicationConfigObservable11(initialValue: Boolean, private val config: ApplicationConfig) :
	ObservableProperty<Boolean>(initialValue) {
	override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
		config.updateKV(property, oldValue, newValue)
	}
}
