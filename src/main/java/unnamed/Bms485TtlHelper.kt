/*
 * Rounds a Double through BigDecimal; for example, 2.345.round() gives 2.35 under HALF_UP.
 */
package unnamed

import java.math.BigDecimal
import java.math.RoundingMode

fun Double.round(decimals: Int = 2, mode: RoundingMode = RoundingMode.HALF_UP): Double {
    return BigDecimal.valueOf(this).setScale(decimals, mode).toDouble()
}
