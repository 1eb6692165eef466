package com.cytador.kkbms.assistant.util.SendMessage

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator

/**
 * 手机震动提醒
 *
 * mode 每个字符占 100ms："=" 强震，"-" 弱震，其它（如 "_"）停顿；整段重复 repeat 次。
 */
class VibrationUtils(context: Context) {
    private val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

    fun startVibration(mode: String, repeat: Int) {
        val pattern = mode.repeat(repeat)
        val timings = LongArray(pattern.length) { 100L }
        val amplitudes = IntArray(pattern.length) {
            when (pattern[it]) {
                '=' -> 255
                '-' -> 128
                else -> 0
            }
        }
        vibrator.vibrate(VibrationEffect.createWaveform(timings, amplitudes, -1))
    }
}
