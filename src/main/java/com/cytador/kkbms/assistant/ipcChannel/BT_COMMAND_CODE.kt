package com.cytador.kkbms.assistant.ipcChannel

/**
 * IpcMain posts these constants through EventBus, so subscribers receive the enum value itself as
 * the event.
 */
enum class BT_COMMAND_CODE {
    /**
     * 蓝牙扫描设备开始
     */
    BT_SCAN_START,
    /**
     * 蓝牙扫描设备停止
     */
    BT_SCAN_STOP,
    /**
     * 开始数据采集
     */
    BT_BMS_START,
    /**
     * 停止数据采集
     */
    BT_BMS_STOP,
    /**
     * 对 Ble 广播的心跳数据包进行解析
     */
    BT_BMS_BROADCAST_PACKAGE,
    /**
     * IpcMain.startBms picks this instead of BT_BMS_START when the device is RS485-based.
     */
    BT_BMS_START_FORM_RS485,

    /**
     * 初始化重温一次 BMS Ble 设备
     * */
    @Deprecated("")
    INIT_BMS_BHM_BLE_MANAGER,

    /**
     * 重置[不重启]App时 全局变量 设备名等信息状态
     * */
    BT_BMS_RESET_GLOBAL,

    /**
     * 重置[不重启]App时 全局变量 设备名等信息状态
     * */
    BT_BMS_RESET,

    /**
     * 检测 Ble 权限
     * */
    BT_PERMISSION_DETECTION,

}
