/*
 * Delegated Long property; after each assignment, same value or not, property, old and new value
 * go to config.updateKV.
 */
package com.cytador.kkbms.assistant

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class ApplicationConfigObservable107(initialValue: Long, private val config: ApplicationConfig) :
	ObservableProperty<Long>(initialValue) {
	override fun afterChange(property: KProperty<*>, oldValue: Long, newValue: Long) {
		config.updateKV(property, oldValue, newValue)
	}
}
