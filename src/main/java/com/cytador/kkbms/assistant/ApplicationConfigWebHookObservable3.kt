/*
 * Delegated String property tied to a WebHook: each assignment reports property, old and new value
 * with hook.theKey to ApplicationConfig.updateKV.
 */
package com.cytador.kkbms.assistant

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class ApplicationConfigWebHookObservable3(initialValue: String, private val hook: ApplicationConfig.WebHook) :
	ObservableProperty<String>(initialValue) {
	override fun afterChange(property: KProperty<*>, oldValue: String, newValue: String) {
		ApplicationConfig.updateKV(property, oldValue, newValue, hook.theKey)
	}
}
