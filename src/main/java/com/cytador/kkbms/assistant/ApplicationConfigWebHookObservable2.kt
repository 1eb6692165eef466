/*
 * Delegated String property of a WebHook; after each set, equal or not, ApplicationConfig.updateKV
 * gets property, old, new value plus hook.theKey.
 */
package com.cytador.kkbms.assistant

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class ApplicationConfigWebHookObservable2(initialValue: String, private val hook: ApplicationConfig.WebHook) :
	ObservableProperty<String>(initialValue) {
	override fun afterChange(property: KProperty<*>, oldValue: String, newValue: String) {
		ApplicationConfig.updateKV(property, oldValue, newValue, hook.theKey)
	}
}
