/*
 * Holds one info row: title, value, a show callback, and confirm-dialog texts and icon with
 * defaults.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo.batInfoPage

import com.cytador.kkbms.assistant.R

class InformationListDataItem(
    val title: String,
    val value: String,
    val callBack: (show: Boolean) -> Unit,
    val dialogTitle: String = "是否确认删除",
    val dialogText: String = "本操作不可撤销",
    val icon: Int = R.drawable.ic_logo_x150
)
