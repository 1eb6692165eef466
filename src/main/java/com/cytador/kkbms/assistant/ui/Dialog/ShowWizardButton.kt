/*
 * Groups a wizard-button function in a singleton object; it accepts open and forced flags, title
 * and label state holders, and a confirm callback.
 */
package com.cytador.kkbms.assistant.ui.Dialog

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object ShowWizardButton {


    fun addWizardButton(
        openDialog :MutableState<Boolean>  = mutableStateOf(true),
        forced :MutableState<Boolean>  = mutableStateOf(false),
        title:MutableState<String> = mutableStateOf( "休息片刻") ,
        btnName:MutableState<String> = mutableStateOf( "休息片刻") ,
        onConfirm:(Boolean) -> Unit = {},
    ) {
    }


}
