// Stand-in for AppUpdate's DensityUtil (com.azhon.appupdate), which is not served: only dip2px,
// on Android's display metrics.
package com.azhon.appupdate.util

import android.content.Context

object DensityUtil {
    fun dip2px(context: Context, dpValue: Float): Float =
        dpValue * context.resources.displayMetrics.density + 0.5f
}
