/*
 * Delegated Long property: the initial value makes no call, but every later assignment reaches
 * config.updateKV with old and new.
 */
package com.cytador.kkbms.assistant

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class ApplicationConfigObservable103(initialValue: Long, private val config: ApplicationConfig) :
	ObservableProperty<Long>(initialValue) {
	override fun afterChange(property: KProperty<*>, oldValue: Long, newValue: Long) {
		config.updateKV(property, oldValue, newValue)
	}
}
