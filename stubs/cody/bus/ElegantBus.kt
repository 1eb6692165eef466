// Stand-in for ElegantBus (cody.bus), which is not served: only the members this project calls
// (getDefault(key).post / observeForever / removeObserver, ObserverWrapper), built on Android's main-looper Handler.
// Each post reaches the key's observers registered so far, on the main thread.
package cody.bus

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

abstract class ObserverWrapper<T> {
    abstract fun onChanged(event: T?)
}

class ElegantBus private constructor() {
    private val observers = CopyOnWriteArrayList<ObserverWrapper<Any>>()

    @Suppress("UNCHECKED_CAST")
    fun <T> observeForever(observer: ObserverWrapper<T>) {
        observers.add(observer as ObserverWrapper<Any>)
    }

    fun <T> removeObserver(observer: ObserverWrapper<T>) {
        observers.remove(observer as Any)
    }

    fun post(value: Any?) {
        if (Looper.myLooper() == Looper.getMainLooper()) observers.forEach { it.onChanged(value) }
        else main.post { observers.forEach { it.onChanged(value) } }
    }

    companion object {
        private val main = Handler(Looper.getMainLooper())
        private val buses = ConcurrentHashMap<String, ElegantBus>()

        fun getDefault(key: String): ElegantBus = buses.getOrPut(key) { ElegantBus() }
    }
}
