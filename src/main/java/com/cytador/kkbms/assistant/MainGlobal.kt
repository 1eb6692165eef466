package com.cytador.kkbms.assistant

import com.cytador.kkbms.assistant.ui.EasyFloat.EasyFloatUtil
import com.cytador.kkbms.assistant.util.BmsStore.DriveBindIndexHelper

object MainGlobal {
    //初始化UI配置参数
    lateinit var bConfig: ApplicationConfig

    /*******驱动绑定**************************/
    lateinit var bDriveIndexHelper: DriveBindIndexHelper
    /*******窗口**************************/
    lateinit var bEasyFloat: EasyFloatUtil

    /**
     * Reading a lateinit before assignment throws, so callers check these flags first.
     */
    val isInitConfigOK: Boolean
        get() = this::bConfig.isInitialized
    val isInitEasyFloatOK: Boolean
        get() = this::bEasyFloat.isInitialized
    val isInitDriveIndexHelperOK: Boolean
        get() = this::bDriveIndexHelper.isInitialized
}
