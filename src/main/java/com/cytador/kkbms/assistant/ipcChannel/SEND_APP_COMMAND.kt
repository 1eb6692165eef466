/*
 * Commands for app control: init, restart and stop, the permission screen, positioning, updating
 * and the floating window.
 */
package com.cytador.kkbms.assistant.ipcChannel

enum class SEND_APP_COMMAND{
    START_INIT,//Init
    STOP_INIT,
    RESTART_APP,//Restart application
    STOP_APP,
    START_PERMISSION_ACTIVITY,
    START_POSITIONING,
    START_POSITIONING_NOW,
    START_UPDATING_APP, //程序更新
    READ_FLOT_WIN;//开启悬浮窗
}
