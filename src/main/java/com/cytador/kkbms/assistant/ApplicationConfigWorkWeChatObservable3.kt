/*
 * Delegated String property with no config instance; after every assignment it calls
 * ApplicationConfig.updateKV with property, old and new value.
 */
package com.cytador.kkbms.assistant

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class ApplicationConfigWorkWeChatObservable3(initialValue: String) : ObservableProperty<String>(initialValue) {
	override fun afterChange(property: KProperty<*>, oldValue: String, newValue: String) {
		ApplicationConfig.updateKV(property, oldValue, newValue)
	}
}
