/*
 * Delegated Boolean property of a WebHook; every set, even to the same value, calls
 * ApplicationConfig.updateKV with old, new and hook.theKey.
 */
package com.cytador.kkbms.assistant

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class ApplicationConfigWebHookObservable4(initialValue: Boolean, private val hook: ApplicationConfig.WebHook) :
	ObservableProperty<Boolean>(initialValue) {
	override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
		ApplicationConfig.updateKV(property, oldValue, newValue, hook.theKey)
	}
}
