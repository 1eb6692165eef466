/*
 * Delegated Long property: every assignment, even of an unchanged value, hands the property, old
 * and new value to config.updateKV.
 */
package com.cytador.kkbms.assistant

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class ApplicationConfigObservable1(initialValue: Long, private val config: ApplicationConfig) :
	ObservableProperty<Long>(initialValue) {
	override fun afterChange(property: KProperty<*>, oldValue: Long, newValue: Long) {
		config.updateKV(property, oldValue, newValue)
	}
}
