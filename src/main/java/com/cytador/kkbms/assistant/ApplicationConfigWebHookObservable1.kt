/*
 * Delegated String property for a WebHook: every assignment, even unchanged, calls
 * ApplicationConfig.updateKV with property, old, new value and hook.theKey.
 */
package com.cytador.kkbms.assistant

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class ApplicationConfigWebHookObservable1(initialValue: String, private val hook: ApplicationConfig.WebHook) :
	ObservableProperty<String>(initialValue) {
	override fun afterChange(property: KProperty<*>, oldValue: String, newValue: String) {
		ApplicationConfig.updateKV(property, oldValue, newValue, hook.theKey)
	}
}
