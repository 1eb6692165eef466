/*
 * Four status levels, ordered Ready, Success, Warning, Fail by ordinal.
 */
package com.cytador.kkbms.assistant.ipcChannel

enum class STATE_CODE_TYPE {
    Ready,
    Success,
    Warning,
    Fail
}
