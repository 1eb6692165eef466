/*
 * Holds the Compose state for a floating battery ball (SOC, size, alpha, colors, capacity and
 * current text, style flags), with size, alpha and style defaults read from bConfig.keepAlive when
 * an instance is built. postUIHeartbeat is meant to be called repeatedly and acts at most once per
 * 2900 ms while the ball is shown. Each pass rechecks visibility, nudges borderRadius and alpha,
 * copies the latest SOC and posts an update event, using the shared loopUIHeartbeatTime and
 * loopUIHeartbeatCount.
 */
package com.cytador.kkbms.assistant.ui.float_

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.ipcChannel.LiveEvent
import com.cytador.kkbms.assistant.ui.theme.colorGradient1
import java.util.concurrent.atomic.AtomicLong

data class FloatingWindowConfig(
     // 悬浮球SOC
    val soc:MutableState<String> = mutableStateOf("0"),
    // 是否显示悬浮球
    val isShow:MutableState<Boolean> = mutableStateOf(false),
    // 悬浮球大小
    val size:MutableState<Int> = mutableIntStateOf(bConfig.keepAlive.floatingSize),
    // 悬浮球透明度
    val alpha: MutableState<Float> =  mutableStateOf(bConfig.keepAlive.floatingAlpha) ,
    // 悬浮球背后的颜色 默认 colorGradient1
    val parentColor:MutableState<Color> = mutableStateOf(colorGradient1),
    //  进度条宽度
    val borderWidth:MutableState<Int> = mutableIntStateOf(2),
    // 进度条长度
    val borderRadius: MutableState<Int> = mutableIntStateOf(200),
    // 背景颜色
    val backColor:MutableState<Color> = mutableStateOf(Color.White),
    // 额定容量
    val ratedCapacity:MutableState<String> = mutableStateOf("0"),
    // 总容量
    val currentCapacity:MutableState<String> = mutableStateOf("0"),
    // 当前电流信息
    val current:MutableState<String> = mutableStateOf("0"),
    // 悬浮球显示的样式 true:显示 false:不显示
    val isShowFrame:MutableState<Boolean> = mutableStateOf(bConfig.keepAlive.floatingStyleShowFrameKA),
    // 充满悬浮球成白色
    val floatingBallStyleKA:MutableState<String> = mutableStateOf(bConfig.keepAlive.floatingBallStyleKA)
){

     // loop 悬浮球 BorderRadius 连续的次数
     var loopUIHeartbeatCount:Long = 0
     /***
      *  定时更新悬浮球的信息
      * 约每2.9秒更新一次
      */
     var loopUIHeartbeatTime: AtomicLong = AtomicLong(0)

     companion object {
          // The parameter shadows the imported top-level bConfig, so every use here refers to the
          // passed instance.
          fun postUIHeartbeat(bConfig: FloatingWindowConfig) {
               // 当前时间转换成毫秒
               val currentTime = System.currentTimeMillis()
               // Since the stamp starts at 0, the first call passes; with a stamp of 10000, a call
               // at 12800 is skipped and one at 12900 proceeds.
               if (bConfig.loopUIHeartbeatTime.get() <= currentTime - 2900 && bConfig.isShow.value) {
                    // This may hide the ball, but the rest of this pass still runs.
                    bConfig.isShow.value = BmsInfoMainConfig.isFloatingWindowWorkingNormally()
                    bConfig.loopUIHeartbeatTime.set(currentTime)
                    bConfig.loopUIHeartbeatCount++
                    if (bConfig.loopUIHeartbeatCount % 2 == 0L) {
                         // Odd counts lower radius by 1 and raise alpha by 0.1, and even counts
                         // reverse that, so the default 200 goes 199, 200, 199 across passes.
                         bConfig.borderRadius.value++
                         bConfig.alpha.value -= 0.1f
                    } else {
                         bConfig.borderRadius.value--
                         bConfig.alpha.value += 0.1f
                    }
                    // 更新Soc的值
                    if (bConfig.soc.value.ifEmpty { "000" } != BmsInfoMainConfig.soc.toString()) {
                         // An empty soc counts as "000"; a changed SOC fires the event here and
                         // again below.
                         bConfig.soc.value = BmsInfoMainConfig.soc.toString()
                         LiveEvent.setSocFloatingWindowUpDate()
                    }
                    // 触发一次
                     LiveEvent.setSocFloatingWindowUpDate()
               }
          }
     }

}
