package com.cytador.kkbms.assistant.util.SendMessage

import android.content.Context
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.Looper

/**
 * 闪光灯提醒
 *
 * mode 每个字符占 100ms："O" 亮，其它（如 "X"）灭；整段重复 repeat 次，结束后熄灭。
 */
class FlashUtils(context: Context) {
    private val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    private val handler = Handler(Looper.getMainLooper())

    fun startFlashing(mode: String, repeat: Int) {
        val cameraId = cameraManager.cameraIdList.firstOrNull {
            cameraManager.getCameraCharacteristics(it).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
        } ?: return
        (mode.repeat(repeat) + "X").forEachIndexed { i, c ->
            handler.postDelayed({
                try {
                    cameraManager.setTorchMode(cameraId, c == 'O')
                } catch (e: CameraAccessException) {
                    // 相机被占用时跳过这一格
                }
            }, i * 100L)
        }
    }
}
