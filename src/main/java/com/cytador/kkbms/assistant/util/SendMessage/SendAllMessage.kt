package com.cytador.kkbms.assistant.util.SendMessage

// 低电量的消息通知
fun sendLowBatteryMessage() {
}

// 充电的消息通知
fun sendChargeBatteryMessage() {
}

// 异常的消息通知
fun sendExceptionBatteryMessage() {
}

// 例行通知
fun sendRoutineMessage() {
}
