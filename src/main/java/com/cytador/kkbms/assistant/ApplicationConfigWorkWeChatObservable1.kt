/*
 * Delegated String property holding no config instance; every assignment calls
 * ApplicationConfig.updateKV directly with property, old and new value.
 */
package com.cytador.kkbms.assistant

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class ApplicationConfigWorkWeChatObservable1(initialValue: String) : ObservableProperty<String>(initialValue) {
	override fun afterChange(property: KProperty<*>, oldValue: String, newValue: String) {
		ApplicationConfig.updateKV(property, oldValue, newValue)
	}
}
