// Stand-in for XXPermissions (com.hjq.permissions), which is not served: only the members this
// project calls, built on Android's permission API (ContextCompat.checkSelfPermission,
// Activity.requestPermissions) and the app-details settings screen.
package com.hjq.permissions

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.content.ContextCompat

/** The answer to a request: the granted permissions (all: every one asked for), then the denied ones. */
fun interface OnPermissionCallback {
    fun onGranted(permissions: MutableList<String>, all: Boolean)

    fun onDenied(permissions: MutableList<String>, never: Boolean) {}
}

class XXPermissions private constructor(private val context: Context) {
    private val permissions = mutableListOf<String>()

    fun permission(permission: String): XXPermissions {
        permissions.add(permission)
        return this
    }

    /** Asks for the permissions not yet granted; onGranted gets the granted ones, onDenied the others. */
    fun request(callback: OnPermissionCallback) {
        val missing = permissions.filter { !isGranted(context, it) }
        // The overlay permission is granted on its own settings screen, not by a request.
        if (android.Manifest.permission.SYSTEM_ALERT_WINDOW in missing) {
            context.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.packageName))
                .apply { if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
        }
        if (missing.any { it != android.Manifest.permission.SYSTEM_ALERT_WINDOW }) {
            findActivity(context)?.requestPermissions(missing.filter { it != android.Manifest.permission.SYSTEM_ALERT_WINDOW }.toTypedArray(), REQUEST_CODE)
        }
        // As the library does, the answer comes after request has returned (here: posted to the main looper)
        Handler(Looper.getMainLooper()).post {
            val (granted, denied) = permissions.partition { isGranted(context, it) }
            if (granted.isNotEmpty()) callback.onGranted(granted.toMutableList(), denied.isEmpty())
            if (denied.isNotEmpty()) callback.onDenied(denied.toMutableList(), false)
        }
    }

    companion object {
        private const val REQUEST_CODE = 1025

        @JvmStatic
        fun with(context: Context): XXPermissions = XXPermissions(context)

        @JvmStatic
        fun isGranted(context: Context, vararg permissions: String): Boolean =
            permissions.all {
                if (it == android.Manifest.permission.SYSTEM_ALERT_WINDOW) Settings.canDrawOverlays(context)
                else ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
            }

        /** Opens this app's page in the system settings. */
        @JvmStatic
        fun startPermissionActivity(context: Context) {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.packageName))
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        private fun findActivity(context: Context): Activity? {
            var c: Context? = context
            while (c is ContextWrapper) {
                if (c is Activity) return c
                c = c.baseContext
            }
            return null
        }
    }
}
