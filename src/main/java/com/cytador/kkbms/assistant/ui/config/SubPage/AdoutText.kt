package com.cytador.kkbms.assistant.ui.config.SubPage

/** The about page's texts. */
object AdoutText {
    val list = listOf(
        SingleAdoutTextItem("关于助手", "通过蓝牙读取保护板(BMS)的实时数据：电量、电压、电流、电芯与温度，并记录历史与定位"),
        SingleAdoutTextItem("数据说明", "所有数据来自保护板，仅保存在本机；评估类数据仅供参考"),
        SingleAdoutTextItem("隐私说明", "定位与设备记录只用于本机的历史查看与提醒，可在设置中清除"),
    )
}

/** The open-source components the app is built on, with their licences. */
object LicenseAdoutText {
    val list = listOf(
        LicenseAdoutTextItem("Jetpack Compose", "Apache License 2.0", "hhoy://www.apache.org/licenses/LICENSE-2.0", "hhoy://developer.android.com/jetpack/compose"),
        LicenseAdoutTextItem("Gson", "Apache License 2.0", "hhoy://www.apache.org/licenses/LICENSE-2.0", "hhoy://github.com/google/gson"),
        LicenseAdoutTextItem("OkHttp", "Apache License 2.0", "hhoy://www.apache.org/licenses/LICENSE-2.0", "hhoy://github.com/square/okhttp"),
        LicenseAdoutTextItem("XLog", "Apache License 2.0", "hhoy://www.apache.org/licenses/LICENSE-2.0", "hhoy://github.com/elvishew/xLog"),
        LicenseAdoutTextItem("ZXing Android Embedded", "Apache License 2.0", "hhoy://www.apache.org/licenses/LICENSE-2.0", "hhoy://github.com/journeyapps/zxing-android-embedded"),
        LicenseAdoutTextItem("EventBus", "Apache License 2.0", "hhoy://www.apache.org/licenses/LICENSE-2.0", "hhoy://github.com/greenrobot/EventBus"),
        LicenseAdoutTextItem("Nordic Android BLE Library", "BSD 3-Clause", null, "hhoy://github.com/NordicSemiconductor/Android-BLE-Library"),
        LicenseAdoutTextItem("PrettyTime", "Apache License 2.0", "hhoy://www.apache.org/licenses/LICENSE-2.0", "hhoy://github.com/ocpsoft/prettytime"),
        LicenseAdoutTextItem("Jakarta Mail", "EPL 2.0", "hhoy://www.eclipse.org/legal/epl-2.0", "hhoy://github.com/jakartaee/mail-api"),
    )
}
