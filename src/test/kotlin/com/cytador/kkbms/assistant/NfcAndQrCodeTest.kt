package com.cytador.kkbms.assistant

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import com.cytador.kkbms.assistant.ui.Dialog.ShowConnectDevicesDialog
import com.cytador.kkbms.assistant.ui.driverSelect.BleDeviceCopy
import com.cytador.kkbms.assistant.ui.driverSelect.SelectedBtMainStrings
import com.cytador.kkbms.assistant.ui.driverSelect.components.scanBtnQrCode
import com.cytador.kkbms.assistant.util.BmsStore.DriveBindIndexHelper
import com.elvishew.xlog.XLog
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.CaptureActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.NfcTagStandIn

@RunWith(RobolectricTestRunner::class)
class NfcAndQrCodeTest {
    private fun config() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        XLog.init()
        initConfigGlobals(context, "NfcAndQrCodeTest")
        MainGlobal.bDriveIndexHelper = DriveBindIndexHelper()
    }

    @Test
    fun aTagReceivesTheMacRecordAndReadingItOffersThatDevice() {
        config()
        BmsInfoMainConfig.macAddress = "A4:C1:38:00:00:01"
        val activity = Robolectric.buildActivity(MainActivity::class.java).get()
        val tag = NfcTagStandIn()

        Config.writeToNfcNow.set(true) // "写入到NFC标签"
        activity.mWriteMacNFCTag(tag.tag)
        assertEquals("A4:C1:38:00:00:01", String(tag.message!!.records[0].payload))
        assertEquals(NFC_MIME_TYPE, String(tag.message!!.records[0].type))
        assertFalse(Config.writeToNfcNow.get())

        activity.mWriteMacNFCTag(tag.tag) // "靠近连接"
        assertEquals("A4:C1:38:00:00:01", ShowConnectDevicesDialog.nearConnectBleDevice.value?.mac)
    }

    @Test
    fun aScannedCodeMatchingAListedNameConnectsToIt() {
        Robolectric.setupContentProvider(InitializationProvider::class.java) // as Android at process start
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(bContextInitComplete.get()) // the start-up ran to its end
        val strings = SelectedBtMainStrings()
        strings.bleDeviceLIst.add(BleDeviceCopy.mark("A4:C1:38:00:00:02", "KKT-BMS-0002"))
        strings.bleDeviceLIst.add(BleDeviceCopy.mark("A4:C1:38:00:00:03", "JDY-33-BLE"))

        scanBtnQrCode(activity, strings) // "扫码获取"
        shadowOf(Looper.getMainLooper()).idle()
        val scan = shadowOf(activity).nextStartedActivityForResult
        assertEquals(CaptureActivity::class.java.name, scan.intent.component?.className)
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "kkt-bms-002"))
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("A4:C1:38:00:00:02", BmsInfoMainConfig.macAddress)
    }
}
