/*
 * Delegated Long property; each set, even one keeping the value, is reported with property, old
 * and new to config.updateKV.
 */
package com.cytador.kkbms.assistant

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class ApplicationConfigObservable104(initialValue: Long, private val config: ApplicationConfig) :
	ObservableProperty<Long>(initialValue) {
	override fun afterChange(property: KProperty<*>, oldValue: Long, newValue: Long) {
		config.updateKV(property, oldValue, newValue)
	}
}
