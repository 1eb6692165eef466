/*
 * Sends the selected bus-model items as RS485 commands one at a time, suspending between sends;
 * each send's outcome is shown as a toast and passed to the optional callback along with its item.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo.batInfoPage

import com.hjq.toast.Toaster
import com.cytador.kkbms.assistant.util.TowerBmsBusModelItem
import kotlinx.coroutines.delay

suspend fun sendAnyComdEach(
    selectedBtn: List<TowerBmsBusModelItem>,
    selectedBtnType: String,
    onCallBack: ((Error?, TowerBmsBusModelItem) -> Unit)? = null
) {
    selectedBtn.forEach {
        if (BmsInfoSubPageDataConfig.isNext(it,selectedBtnType, true)) {
            // An item that passes isNext but has a different type is rejected with an error toast.
            // The 3500 ms delay follows only actual sends, so three sent items take at least 10.5
            // s.
            if (it.type == selectedBtnType) {
                ShowBatInfoPageElement.sendRs485Command(it) { err ->
                    if (err != null) {
                        Toaster.show(
                            "${it.name}: 执行失败：${err.message}"
                        )
                    } else {
                        Toaster.show(
                            "${it.name}: 执行成功"
                        )
                    }
                    onCallBack?.invoke(err, it)
                }
                // pause before sending the next command
                delay(3500)
            } else {
                Toaster.show("程序内部出错，执行请求被拒绝")
            }
        }
    }
}
