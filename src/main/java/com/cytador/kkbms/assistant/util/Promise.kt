/*
 * Wraps a Deferred as a chainable promise: each instance starts its work at construction in a new
 * CoroutineScope, and then, thenAsync and catch start further coroutines on Dispatchers.Default
 * that await it.
 */
package com.cytador.kkbms.assistant.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

class Promise<T> private constructor(
    private val deferred: Deferred<T>
) {
    constructor(
        context: CoroutineContext = Dispatchers.Default,
        block: suspend () -> T
    ) : this(CoroutineScope(context).async {
        block()
    })

    /**
     * An upstream failure is rethrown by deferred.await(), skipping transform and failing the
     * returned promise.
     */
    fun <R> then(transform: (T) -> R): Promise<R> {
        val resultDeferred = CoroutineScope(Dispatchers.Default).async {
            transform(deferred.await())
        }
        return Promise(resultDeferred)
    }

    /**
     * Same as then, except transform may suspend.
     */
    fun <R> thenAsync(transform: suspend (T) -> R): Promise<R> {
        val resultDeferred = CoroutineScope(Dispatchers.Default).async {
            transform(deferred.await())
        }
        return Promise(resultDeferred)
    }

    /**
     * Returns this unchanged, so a later await still throws after handler runs.
     */
    fun catch(handler: (Throwable) -> Unit): Promise<T> {
        CoroutineScope(Dispatchers.Default).launch {
            try {
                deferred.await()
            } catch (e: Throwable) {
                handler(e)
            }
        }
        return this
    }

    suspend fun await(): T {
        return deferred.await()
    }
}
