/*
 * Shows a button for writing the true and rated capacity, but only while at least one of the two
 * edit flags is set. The four MutableState values come from whoever builds the button and are
 * shared with it. On click, an empty text cancels its own flag. Each value that is still flagged
 * must then parse into the range 0.1–500 and be a plain number with at most two decimals; any
 * failure shows a toast and sends nothing. When both are flagged, two commands go out together and
 * each flag is cleared only when its own command succeeds. With one flag, the flag is cleared
 * before its command is sent.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo.batInfoPage

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.hjq.toast.Toaster
import com.cytador.kkbms.assistant.util.BmsBusModelCommandTB

/**
 * 容量校正设置按钮
 */
class CapacityCorrectionButton(
    private val isSetTrueCapacity: MutableState<Boolean>,
    private val isSetRatedCapacity: MutableState<Boolean>,
    private val trueCapacity: MutableState<String>,
    private val ratedCapacity: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        //容量校正设置按钮
        if (isSetTrueCapacity.value || isSetRatedCapacity.value) {
            // The label shows which flags are set: both, only the true capacity, or only the rated
            // capacity.
            val btnText = if (isSetTrueCapacity.value && isSetRatedCapacity.value) {
                "确认变更两项"
            } else if (isSetTrueCapacity.value) {
                "设置实际容量"
            } else if (isSetRatedCapacity.value) {
                "设置额定容量"
            } else {
                "程序内部错误"
            }
            BmsInfoSubPageDataConfig.tailComdBtnContent(
                btnText,
                onClick = {
                    if (trueCapacity.value.isEmpty()) {
                        // An empty field cancels its edit. If both fields are empty, both flags
                        // clear, nothing is sent, and the button disappears on the next
                        // recomposition.
                        isSetTrueCapacity.value = false
                    }

                    if (ratedCapacity.value.isEmpty()) {
                        isSetRatedCapacity.value = false
                    }

                    if (isSetTrueCapacity.value) {
                        // Text that does not parse becomes -1.0, so it fails the range check. For
                        // example "abc" gives -1.0 and is rejected, "0.05" and "600" are out of
                        // range, and "12.5" passes.
                        val tCapacity = trueCapacity.value.toDoubleOrNull() ?: -1.0
                        if (!(0.1 <= tCapacity && tCapacity <= 500)) {
                            Toaster.show("实际容量范围不在0.1-500之间")
                            return@tailComdBtnContent
                        }
                    }


                    if (isSetRatedCapacity.value) {
                        val rCapacity = ratedCapacity.value.toDoubleOrNull() ?: -1.0
                        if (!(0.1 <= rCapacity && rCapacity <= 500)) {
                            Toaster.show("额定容量范围不在0.1-500之间")
                            return@tailComdBtnContent
                        }
                    }

                    if (isSetTrueCapacity.value) {
                        //检测输入合法
                        if (!"^\\d+\$|^\\d+\\.\\d{1,2}\$".toRegex()
                                .containsMatchIn(trueCapacity.value)
                        ) {
                            // The pattern accepts only digits, optionally followed by a dot and
                            // one or two digits. "12.345" and "1e2" (100.0) pass the range check
                            // but are rejected here.
                            Toaster.show("实际容量格式错误 浮点过长/过短/多个小数/不可识别")
                            return@tailComdBtnContent
                        }
                    }

                    if (isSetRatedCapacity.value) {
                        //检测输入合法
                        if (!"^\\d+\$|^\\d+\\.\\d{1,2}\$".toRegex()
                                .containsMatchIn(ratedCapacity.value)
                        ) {
                            Toaster.show("额定容量格式错误 浮点过长/过短/多个小数/不可识别")
                            return@tailComdBtnContent
                        }
                    }

                    if (isSetTrueCapacity.value && isSetRatedCapacity.value) {
                        //发送两条命令
                        val comd1 = BmsBusModelCommandTB.markCellCapacity(trueCapacity.value.toDoubleOrNull() ?: return@tailComdBtnContent)
                        if (comd1 == null) {
                            Toaster.show("生成写入命令数据包失败")
                            return@tailComdBtnContent
                        }
                        val comd2 = BmsBusModelCommandTB.markReliCellCapacity(ratedCapacity.value.toDoubleOrNull() ?: return@tailComdBtnContent)
                        // If either builder returns null, the handler stops before sending, so
                        // neither command goes out alone.
                        if (comd2 == null) {
                            Toaster.show("生成写入命令2数据包失败")
                            return@tailComdBtnContent
                        }
                        val comdS = listOf(comd1, comd2)
                        // Both commands go in one call. The callback clears a flag only when the
                        // command's name matches that flag's command and e is null, so a failed
                        // write keeps its flag and leaves the button shown.
                        BmsInfoSubPageDataConfig.sendAnyComd(comdS, "TB") { e, comd ->
                            if (comd.name == "满充容量" && e == null) {
                                isSetTrueCapacity.value = false
                            }
                            if (comd.name == "额定容量" && e == null) {
                                isSetRatedCapacity.value = false
                            }
                        }
                        return@tailComdBtnContent
                    } else if (isSetTrueCapacity.value) {
                        // The flag is cleared before the build and send, so it stays cleared even
                        // if the builder returns null or the write fails.
                        isSetTrueCapacity.value = false
                        val data = BmsBusModelCommandTB.markCellCapacity(trueCapacity.value.toDoubleOrNull() ?: return@tailComdBtnContent)
                        if (data == null) {
                            Toaster.show("生成写入命令数据包失败")
                            return@tailComdBtnContent
                        }
                        BmsInfoSubPageDataConfig.sendAnyComd(data, "TB")
                    }

                    if (isSetRatedCapacity.value) {
                        // This block runs only when the rated flag alone is set. The both-flags
                        // case returned above, and the true-only branch is taken only when this
                        // flag is false.
                        isSetRatedCapacity.value = false
                        val data = BmsBusModelCommandTB.markReliCellCapacity(ratedCapacity.value.toDoubleOrNull() ?: return@tailComdBtnContent)
                        if (data == null) {
                            Toaster.show("生成写入命令数据包失败")
                            return@tailComdBtnContent
                        }
                        BmsInfoSubPageDataConfig.sendAnyComd(data, "TB")
                    }
                }
            )
        }
    }
}
