/*
 * Delegated Int property: each assignment, even an unchanged one, forwards property, old and new
 * value to config.updateKV.
 */
package com.cytador.kkbms.assistant

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class ApplicationConfigObservable109(initialValue: Int, private val config: ApplicationConfig) :
	ObservableProperty<Int>(initialValue) {
	override fun afterChange(property: KProperty<*>, oldValue: Int, newValue: Int) {
		config.updateKV(property, oldValue, newValue)
	}
}
