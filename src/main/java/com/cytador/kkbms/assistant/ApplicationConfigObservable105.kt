/*
 * Delegated Long property that calls config.updateKV with property, old and new value after each
 * assignment, repeated values included.
 */
package com.cytador.kkbms.assistant

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class ApplicationConfigObservable105(initialValue: Long, private val config: ApplicationConfig) :
	ObservableProperty<Long>(initialValue) {
	override fun afterChange(property: KProperty<*>, oldValue: Long, newValue: Long) {
		config.updateKV(property, oldValue, newValue)
	}
}
