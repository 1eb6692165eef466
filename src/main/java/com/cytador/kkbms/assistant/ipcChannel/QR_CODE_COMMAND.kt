/*
 * Two commands that mark the start and end of QR-code scanning.
 */
package com.cytador.kkbms.assistant.ipcChannel

enum class QR_CODE_COMMAND{

    //开始扫码
    SCAN_QR_CODE_START,
    //结束扫码
    SCAN_QR_CODE_END;
}
