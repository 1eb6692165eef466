/*
 * Delegated Boolean property without a config reference: each set, even unchanged, goes straight
 * to ApplicationConfig.updateKV with old and new.
 */
package com.cytador.kkbms.assistant

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class ApplicationConfigWorkWeChatObservable2(initialValue: Boolean) : ObservableProperty<Boolean>(initialValue) {
	override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
		ApplicationConfig.updateKV(property, oldValue, newValue)
	}
}
