// Stand-in for Toaster (com.hjq.toast), which is not served: only the member this project calls,
// built on Android's Toast. It shows on the main thread, whatever thread calls it.
package com.hjq.toast

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.widget.Toast

object Toaster {
    private val mainHandler = Handler(Looper.getMainLooper())

    private fun application(): Application? = try {
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Application?
    } catch (e: Exception) {
        null
    }

    @JvmStatic
    fun show(text: Any?) {
        val app = application() ?: return
        val show = Runnable { Toast.makeText(app, text?.toString() ?: "", Toast.LENGTH_SHORT).show() }
        if (Looper.myLooper() == Looper.getMainLooper()) show.run() else mainHandler.post(show)
    }
}
