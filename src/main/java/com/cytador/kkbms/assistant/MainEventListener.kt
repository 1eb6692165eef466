package com.cytador.kkbms.assistant

import android.content.Intent

import androidx.activity.result.ActivityResultLauncher

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

private var requestBluetoothPermissionLauncher : ActivityResultLauncher<Array<String>>? = null

private var startBluetoothIntentForResult : ActivityResultLauncher<Intent>? = null

/**
 * Subscribes permanently. No handle is returned, so the caller cannot unregister it.
 */
fun <T> EventBus.registerLambda(action: (T) -> Unit) {
    register(object {
        @Subscribe
        fun onEvent(event: T) {
            action(event)
        }
    })
}

/**
 * Unregisters before running the action, so an event posted from inside the action does not reach
 * this subscriber again.
 */
fun <T> EventBus.registerLambdaOnce(action: (T) -> Unit) {
    register(object {
        @Subscribe
        fun onEvent(event: T) {
            unregister(this)
            action(event)
        }
    })
}

/**
 * Stays subscribed while the action returns true. The first false removes it.
 */
fun <T> EventBus.registerLambdaOnTick(action: (T) -> Boolean) {
    register(object {
        @Subscribe
        fun onEvent(event: T) {
            if(!action(event)) {
                unregister(this)
            }
        }
    })
}
