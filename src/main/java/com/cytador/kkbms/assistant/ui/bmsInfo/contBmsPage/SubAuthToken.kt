/*
 * Renders a step-by-step authentication progress screen and its bottom action bar, driven by two
 * Compose states held in a singleton. Other code advances stepNextId, which names the current
 * step, and reports that step's outcome through sendState into stepNextState. On each
 * recomposition, every row shows either the live state, a fixed done state or a fixed blank state.
 * When the id reaches 9 to 100, the page resets itself, releases the RS485 device held by
 * SubRs485Sniff, and navigates on through the stored callback or to the BMS info page. The same
 * reset runs when the page leaves composition and when the bottom button is pressed.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo.contBmsPage

import android.annotation.SuppressLint
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.R
import com.cytador.kkbms.assistant.ui.AppPageRoute
import com.cytador.kkbms.assistant.ui.theme.ColorConfigPage

/**
 * State lives at object level, so its values persist across visits to the page until pageCleanup
 * resets them.
 */
object SubAuthToken {

    /**
     * Optional action run instead of the default BMS info navigation once the final step is
     * passed; other code sets it, and every pageCleanup clears it.
     */
    var callback: (()->Unit)?=null
    // 定义页面ID
    const val ID = "sub_auth_token"

    // 当前步骤索引，用于表示认证过程中的进度
    val stepNextId = mutableStateOf(0)

    /**
     * Outcome of the current step; sendState turns each constant into the integer 0 to 3 that
     * stepNextState and ThreeStateProgressText work with.
     */
    enum class STEP_STATE {
        /**
         * 初始状态
         * */
        STATE_INITIATE,

        /**
         * 进度状态
         * */
        STATE_PROGRESS,

        /**
         * 成功状态
         * */
        STATE_SUCCESS,

        /**
         * 失败状态
         * */
        STATE_FAILED
    }

    /**
     * 页面进度状态
     * */
    val stepNextState = mutableStateOf(0)

    /**
     * 复位子页面基础数据
     * */
    private fun pageCleanup() {
        // Resets progress to blank and the step to 0, so a later visit starts with every row
        // empty.
        stepNextState.value = 0
        stepNextId.value = 0
        callback = null
        // Disconnects the RS485 device shared with SubRs485Sniff and drops the reference, which
        // also switches the third row back to its non-RS485 label and hides the sub-step row.
        if (SubRs485Sniff.rs485Device != null) {
            val rs485Device = SubRs485Sniff.rs485Device!!
            rs485Device.disConnect()
            SubRs485Sniff.rs485Device = null
        }
    }


    /**
     * Records the current step's outcome. A failure stays in place until pageCleanup sets the
     * value back to 0; for example, FAILED followed by SUCCESS leaves the value at 3 and the row
     * keeps its cross.
     */
    fun sendState(state: STEP_STATE) {
        //如果上次是失败状态，则忽略
        if (stepNextState.value == 3) {
            return
        }

        stepNextState.value = when (state) {
            STEP_STATE.STATE_INITIATE -> 0
            STEP_STATE.STATE_PROGRESS -> 1
            STEP_STATE.STATE_SUCCESS -> 2
            STEP_STATE.STATE_FAILED -> 3
        }
    }

    /**
     * Draws one step row: a white circle whose icon follows state.value (spinner for 1, check for
     * 2, cross for 3, nothing for 0 or any other value) next to a bold grey label. The state is
     * read during composition, so the row redraws whenever that MutableState changes.
     */
    @Composable
    fun ThreeStateProgressText(text: String, state: MutableState<Int>) {

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 10.dp)
                .padding(top = 5.dp, bottom = 5.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Tapping the status circle of any row navigates back through
            // AppPageRoute.ShowBackPage.
            Surface(
                onClick = {
                    AppPageRoute.ShowBackPage()
                },
                modifier = Modifier
                    .weight(0.15f)
                    .size(30.dp)
                    .aspectRatio(1f),
                shape = CircleShape,
                color = Color.White,
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxSize(),
                    contentAlignment = Alignment.Center // 确保内容居中
                ) {
                    // 0 不显示，1 进行中，2 成功，3 失败
                    when (state.value) {
                        1 -> {
                            CircularProgressIndicator(
                                modifier = Modifier.size(30.dp),
                                color = Color(0xFFBAC8E0)
                            )
                        }

                        2 -> {
                            Image(
                                painter = painterResource(R.drawable.ic_check2),
                                contentDescription = null,
                                modifier = Modifier
                                    .size(30.dp)
                                    .offset(x = (-1).dp)
                            )
                        }

                        3 -> {
                            Image(
                                painter = painterResource(R.drawable.ic_not),
                                contentDescription = null,
                                modifier = Modifier
                                    .size(30.dp)
                                    .offset(x = (-1).dp)
                            )
                        }

                        else -> {

                        }
                    }

                }
            }

            // Weights 0.15, 0.06 and 0.8 split the row width between icon, gap and label.
            Spacer(Modifier.weight(0.06f))

            Text(
                modifier = Modifier.weight(0.8f),
                text = text,
                style = TextStyle(
                    color = Color(0xFF929292),
                    fontSize = 16.sp, // 设置字体大小
                    fontWeight = FontWeight.Bold // 设置字体粗细
                )
            )
        }

    }

    /**
     * Builds the progress column from stepNextId. A row whose step equals the id shows the live
     * stepNextState, a row whose step is below the id shows a check, and later rows stay blank.
     * For example, with id 2 and state 1, the first row shows a check, the second a spinner and
     * the third nothing.
     */
    @SuppressLint("UseOfNonLambdaOffsetOverload")
    @Composable
    fun ShowSubPageAuthToken() {
        val context = LocalContext.current
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 10.dp, vertical = 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,

            ) {
            Box(
                modifier = Modifier
                    .offset(y = (-20).dp)
                    .fillMaxWidth(1f),
                contentAlignment = Alignment.TopCenter
            ) {
                Image(
                    painter = painterResource(R.drawable.ic_authentication_bms),
                    contentDescription = null,
                    modifier = Modifier.fillMaxWidth(0.6f)
                )
            }

            // Fixed states: black holds 0 (no icon) and green holds 2 (check); remember keeps each
            // one the same object across recompositions.
            val black = remember { mutableStateOf(0) }
            val green = remember { mutableStateOf(2) }

            // Ids of 101 or more fall outside every range here and below, so all rows show no icon
            // and no navigation happens.
            ThreeStateProgressText("初始化蓝牙模块", if (stepNextId.value == 1) stepNextState else (if (stepNextId.value in 1..<101) green else black))
            ThreeStateProgressText("识别设备类型与协议", if (stepNextId.value == 2) stepNextState else (if (stepNextId.value in 2..<101) green else black))
            // The third label depends on whether an RS485 device is currently attached.
            val text4 = if (SubRs485Sniff.rs485Device == null) { "发起鉴权请求并等待回应" } else { "写入数据包请求并等待回应" }
            ThreeStateProgressText(text4, if (stepNextId.value == 3) stepNextState else (if (stepNextId.value in 3..<101) green else black))

            // The sub-step row, covering ids 5 to 7, appears only with an RS485 device; at id 4
            // the first three rows show checks and the rest stay blank.
            if (SubRs485Sniff.rs485Device != null) {
                val text2 = when(stepNextId.value) {
                    5 -> "1" // 1/3
                    6 -> "2" // 2/3
                    // Reaching 7 moves the id to 8 during this composition. The count then reads
                    // 3, this row is checked against 8 and shown as done, and the final row
                    // becomes the current one.
                    7 -> { stepNextId.value+=1; "3" } // 3/3
                    8, 9, 10, 11 -> "3" // 第8到11步保持显示 3/3
                    else -> "1"
                }
                ThreeStateProgressText("基础数据接口验证($text2/3步)", if (stepNextId.value in 5..7) stepNextState else (if (stepNextId.value in 7..<101) green else black))
            }
            // Final row: at id 8 it shows the live state; from 9 to 100 the page resets and
            // leaves, drawing a check for this pass only. Because pageCleanup sets the id back to
            // 0, the next recomposition shows every row blank and this branch does not run again.
            var lastState = black
            if (stepNextId.value == 8) {
                lastState = stepNextState
            } else if (stepNextId.value in 9..<101) {
                // pageCleanup 会清空回调，需先取出
                val pendingCallback = callback
                //跳转并释放蓝牙资源
                //连接完成初始化页面数据
                pageCleanup()
                //如果没有设置回调则跳转到BMS信息页面
                if (pendingCallback == null) {
                    AppPageRoute.ShowBmsInfo()
                } else {
                    pendingCallback.invoke()
                }
                lastState = green
            }
            ThreeStateProgressText("等待基础数据加载完成", lastState)


        }
        // Keyed on Unit, so the cleanup runs once when the page leaves composition, whatever step
        // it reached, and also disconnects any RS485 device.
        DisposableEffect(Unit) {
            onDispose {
                pageCleanup()
            }
        }
    }

    /**
     * Bottom bar with a single button, padded above the system navigation bar inset.
     */
    @Composable
    fun ShowBottomBar() {
        Column(
            modifier = Modifier
                .padding(bottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding())
                .padding(horizontal = 10.dp, vertical = 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {

            Box(
                modifier = Modifier
                    .fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                // Marks the device as RS485-based before opening the BMS info page, then resets
                // this page's state and releases the RS485 device.
                Button(
                    onClick = {
                        BmsInfoMainConfig.device.isDeviceBasedRS485 = true
                        AppPageRoute.ShowBmsInfo()
                        pageCleanup()
                    },
                    shape = RoundedCornerShape(12.dp),
                    // 设置按钮样式
                    colors = ButtonDefaults.buttonColors().copy(
                        containerColor = Color.Black, // 背景色
                        contentColor = Color.White,     // 内容色
                        disabledContainerColor = ColorConfigPage.textTitleSecondly,
                        disabledContentColor = Color.White
                    ),
                    modifier = Modifier
                        .height(55.dp)
                        .fillMaxWidth(0.8f)
                        .padding(top = 5.dp)
                ) {
                    Text(
                        text = "进入修改页面",
                        fontSize = 14.sp,
                        // 设置粗体
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            Spacer(Modifier.height(20.dp))
        }
    }


}
