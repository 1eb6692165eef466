/*
 * Hosts the Compose UI and connects it to NFC tags, a repeating device check and the event bus.
 * onCreate prepares the NFC dispatch data, registers the QR-scanner result callback, subscribes
 * this activity to EventBus and asks IpcMain.appCommand to start initialisation before setting the
 * Compose content. Bus events arrive on the main thread in the onMessageEventMain overloads, which
 * pass them to the interface's onMessageEvent; the floating-window and QR-end events also get
 * extra handling. Foreground NFC dispatch is on only between onResume and onPause, so tags reach
 * onNewIntent only while this screen is in front. A tag is then either read for a MAC to connect
 * to, or written with the current device's MAC and name.
 */
package com.cytador.kkbms.assistant

import android.annotation.SuppressLint
import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.nfc.tech.NdefFormatable
import android.nfc.tech.MifareClassic
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope

import com.bhm.ble.log.BleLogEvent
import com.bhm.ble.log.BleLogLevel
import com.cytador.kkbms.assistant.ipcChannel.BT_COMMAND_CODE
import com.cytador.kkbms.assistant.ipcChannel.IpcMain
import com.cytador.kkbms.assistant.ipcChannel.LiveEvent
import com.cytador.kkbms.assistant.ipcChannel.QR_CODE_COMMAND
import com.cytador.kkbms.assistant.ipcChannel.SEND_APP_COMMAND
import com.cytador.kkbms.assistant.ipcChannel.STATE_CODE_BMS_DEVICE
import com.cytador.kkbms.assistant.ipcChannel.STATE_LOOP_BMS_DEVICE
import com.cytador.kkbms.assistant.ui.AppNavigation
import com.cytador.kkbms.assistant.ui.Dialog.CardNFCWritesDataDialog
import com.cytador.kkbms.assistant.ui.Dialog.ShowConnectDevicesDialog
import com.cytador.kkbms.assistant.ui.float_.FloatingWindow
import com.cytador.kkbms.assistant.ui.theme.KKBMSAssistantTheme
import com.cytador.kkbms.assistant.util.isValidMacAddress
import com.cytador.kkbms.assistant.util.parseNdefRecord
import com.github.only52607.compose.window.ComposeFloatingWindow
import com.google.zxing.integration.android.IntentIntegrator

import java.io.IOException

import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The overridden properties (dispose, mContext, handler, checkRunnable and the NFC fields) fill in
 * members that EventListenerBusMessageEvent declares, and its onMessageEvent defaults work through
 * them; BleLogEvent is met by an empty onLog.
 */
@SuppressLint("QueryPermissionsNeeded")
/********系统主界面*********/
class MainActivity: ComponentActivity(), EventListenerBusMessageEvent, BleLogEvent {
    //事件监听（界面更新指令）
    override val dispose = MainEventListener(this)

    //保存当前activity上下文
    override val mContext: ComponentActivity = this

    /**
     * Bound to the main looper, so checkRunnable and everything it calls run on the UI thread.
     */
    override val handler = Handler(Looper.getMainLooper())
    /**
     * MainEventListener.initAllService posts this once; from then on it schedules itself again
     * after each run, so the loop continues until it is removed from handler.
     */
    override val checkRunnable: Runnable =
        object: Runnable {
            override fun run() {
                BmsInfoMainConfig.detectBleDeviceActiveStatus()
                BmsInfoMainConfig.synchronizationDeviceTask()

                Log.d("checkRunnable", "checkRunnable")

                //是否自动到后台
                if(bConfig.automaticExitWithoutAction != 0) {
                }

                // The delay starts after the work above, so the gap between two starts is 10 000
                // ms plus however long the two BmsInfoMainConfig calls took.
                handler.postDelayed(this,10 * 1000L)
            }
        }

    //nfc
    override lateinit var nfcAdapter: NfcAdapter
    override var pendingIntent: PendingIntent? = null
    override var filters: Array<IntentFilter>? = null
    override var techListsArray: Array<Array<String>>? = null
    /**
     * On a device without NFC the elvis returns early and nfcAdapter stays uninitialised, which is
     * why onResume and onPause check isInitialized before touching it.
     */
    override fun initNfc(){
        nfcAdapter = NfcAdapter.getDefaultAdapter(this) ?: return
        // SINGLE_TOP makes the tag intent go to this running instance's onNewIntent instead of
        // starting a second copy of the activity.
        val intent = Intent(this, javaClass).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        }

        // From Android 12 (S) a mutability flag is required; it is mutable because the system adds
        // the tag extras to this intent when it fires.
        pendingIntent = PendingIntent.getActivity(this, 0, intent,if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)

        val ndef = IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED)
        try {
            // addDataType throws on a malformed MIME type; rethrowing turns a bad NFC_MIME_TYPE
            // into a start-up crash instead of a silently missing filter.
            ndef.addDataType(NFC_MIME_TYPE)
        } catch (e: Exception) {
            throw RuntimeException("failed", e)
        }
        // The second filter matches any tag at all, so blank or foreign tags are also delivered,
        // which the write path needs for formatting new tags.
        filters = arrayOf(
            ndef,
            IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)
        )
        // The tech list only applies to ACTION_TECH_DISCOVERED dispatch and matches tags that
        // expose MifareClassic.
        techListsArray = arrayOf(arrayOf("android.nfc.tech." + MifareClassic::class.java.simpleName))
    }

    /**
     * Intents with any other action, or an NFC intent without a Tag extra, only reach super.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        //解析触发 NFC 事件的 Intent
        //检查intent是否是NFC相关
        if (NfcAdapter.ACTION_TAG_DISCOVERED == intent.action
            || NfcAdapter.ACTION_TECH_DISCOVERED == intent.action
            || NfcAdapter.ACTION_NDEF_DISCOVERED == intent.action
        ) {
            val parcelable = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
            if (parcelable != null) {
                //标签解析成功.
                mWriteMacNFCTag(parcelable)
            }
        }
    }

    /**
     * Must stay paired with disableForegroundDispatch in onPause, since Android only allows
     * foreground dispatch while the activity is resumed.
     */
    override fun onResume() {
        super.onResume()
        if (this::nfcAdapter.isInitialized) {
            nfcAdapter.enableForegroundDispatch(
                this,
                pendingIntent,
                filters,
                techListsArray
            )
        }
    }

    /**
     * Runs on the main thread; the interface's default handles it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEventMain(event: EventBusPermission){
        onMessageEvent(event)
    }

    /**
     * @param event 软件执行任务 code
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEventMain(event: SEND_APP_COMMAND) {
        onMessageEvent(event)
        // The common handling runs first; only READ_FLOT_WIN then builds or refreshes the floating
        // window.
        if (event == SEND_APP_COMMAND.READ_FLOT_WIN) initFloatingWindowOnReady(event)
    }

    /**
     * Bluetooth commands also get the activity itself, unlike the other event types.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEventMain(event: BT_COMMAND_CODE) { onMessageEvent(event, this) }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEventMain(event: STATE_CODE_BMS_DEVICE) { onMessageEvent(event) }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEventMain(event: STATE_LOOP_BMS_DEVICE) { onMessageEvent(event) }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEventMain(event: QR_CODE_COMMAND) {
        onMessageEvent(event)
        // receivedQrCodeAction ignores every QR command except SCAN_QR_CODE_END, so the other
        // values stop after onMessageEvent.
        bMessageBtn.receivedQrCodeAction(this, event) { status ->
        }
    }

    /**
     * The order matters: NFC data must exist before the first onResume, the result launcher must
     * be registered while the activity is being created, and the bus registration comes before
     * startInit so that events sent during start-up can find these subscribers.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        initNfc()
        // The scanner's result is stored and handed on as SCAN_QR_CODE_END.
        qrCodeLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            BmsInfoMainConfig.qRCode = IntentIntegrator.parseActivityResult(result.resultCode, result.data)?.contents.orEmpty()
            // Runs after the qRCode write above; a cancelled scan gives null contents, so qRCode
            // becomes empty and receivedQrCodeAction later reports false to its callback.
            IpcMain.scanQrCodeStop()
        }
        // Registers every @Subscribe method of this activity; onDestroy removes them again with
        // the same object.
        EventBus.getDefault().register(mContext)
        IpcMain.appCommand.startInit()

        setContent {
            KKBMSAssistantTheme {
                AppNavigation()

                // Composed beside the navigation graph, so the update prompt can appear over
                // whatever page is showing.
                dispose.InitAppUpdateUI()
            }
        }
    }

    fun initFloatingWindowOnReady(event: SEND_APP_COMMAND){
        //加载悬浮窗内容
        runOnUiThread {
            // Compose content is attached on the UI thread. The window is made on the first
            // READ_FLOT_WIN (Page reads it while bFloatingWindow is null).
            if (bFloatingWindow == null) bFloatingWindow = ComposeFloatingWindow(applicationContext)
            bFloatingWindow?.setContent {
                FloatingWindow(applicationContext, BmsInfoMainConfig.floatWinStrings)
            }
        }
        // The caller runs on the main thread (ThreadMode.MAIN), so runOnUiThread above runs its
        // block at once and bFloatingWindow is already set when this coroutine reads it.
        lifecycleScope.launch {
            LiveEvent.initFloatingWindowLiveEvent(bFloatingWindow!!)
        }
    }

    override fun onPause() {
        super.onPause()
        if (this::nfcAdapter.isInitialized) {
            nfcAdapter.disableForegroundDispatch(this)
        }
    }

    /**
     * Only this activity's subscribers are removed; objects registered through the registerLambda
     * helpers stay registered.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(mContext)
    }

    /**
     * Every resource lookup first copies the current font size into bConfig, then returns
     * resources wrapped by dynamicFontsResource. Before the start-up has made bConfig (and the
     * stores BmsInfoMainConfig opens), the plain resources are returned.
     */
    override fun getResources(): Resources {
        if (!MainGlobal.isInitConfigOK) return super.getResources()
        // Written only when the value differs, so repeated lookups at an unchanged size leave
        // bConfig untouched.
        if(bConfig.appFontSize != BmsInfoMainConfig.appFontSize)
            bConfig.appFontSize = BmsInfoMainConfig.appFontSize
        return BmsInfoMainConfig.dynamicFontsResource(super.getResources(),this).res
    }

    /**
     * BLE library log lines are received and dropped.
     */
    override fun onLog(level: BleLogLevel?, tag: String?, message: String?) { }

    /**
     * A tag handed to onNewIntent. While "写入到NFC标签" waits (Config.writeToNfcNow), the connected
     * device's MAC and name are written to it as two records of NFC_MIME_TYPE; otherwise a tag
     * holding such a MAC is read and offered for connecting ("靠近连接").
     */
    fun mWriteMacNFCTag(tag: Tag) {
        // writeToNfcNow is an AtomicBoolean, so a tap in read mode never writes, even if the flag
        // is switched from another thread just after this check.
        if (!Config.writeToNfcNow.get()) {
            // cachedNdefMessage is the message read when the tag was found, so no connect is
            // needed; a tag without NDEF data or with an empty message returns here.
            val message = Ndef.get(tag)?.cachedNdefMessage ?: return
            val texts = message.records.map { parseNdefRecord(it) }
            val mac = texts.firstOrNull { isValidMacAddress(it) } ?: return
            // The device name is the record right after the MAC: for records [MAC, name] the MAC
            // is at 0 and the name at 1; if the MAC is the last record, getOrNull gives null and
            // the name becomes an empty string.
            ShowConnectDevicesDialog.showNFCReader(mac, texts.getOrNull(texts.indexOf(mac) + 1).orEmpty())
            return
        }
        // MAC first, then name, which is the order the read branch above relies on; toByteArray
        // encodes both as UTF-8.
        val message = NdefMessage(
            NdefRecord.createMime(NFC_MIME_TYPE, BmsInfoMainConfig.macAddress.toByteArray()),
            NdefRecord.createMime(NFC_MIME_TYPE, BmsInfoMainConfig.deviceName.toByteArray())
        )
        try {
            // A tag already holding NDEF is overwritten; otherwise it is formatted with the
            // message, and a tag that supports neither throws IOException into the catch below.
            val ndef = Ndef.get(tag)
            if (ndef != null) {
                ndef.connect()
                // use closes the connection even when the write throws.
                ndef.use { it.writeNdefMessage(message) }
            } else {
                val formatable = NdefFormatable.get(tag) ?: throw IOException()
                formatable.connect()
                formatable.use { it.format(message) }
            }
            // The flag is cleared only after a successful write, so after an error the user can
            // tap again while still in write mode.
            Config.writeToNfcNow.set(false)
            CardNFCWritesDataDialog.showSuccess()
        } catch (e: Exception) {
            CardNFCWritesDataDialog.showError(e.message.orEmpty())
        }
    }
}

/** The MIME type of the records mWriteMacNFCTag writes; initNfc's NDEF filter takes it. */
const val NFC_MIME_TYPE = "application/vnd.android.nfctech"

/**
 * Receives the QR-code commands after the interface has started the scanner.
 */
object bMessageBtn {
    /**
     * SCAN_QR_CODE_END comes after qrCodeLauncher has stored the scanned text: it goes to the
     * callback that scanQrCodeStart left.
     */
    fun receivedQrCodeAction(activity: Activity, event: QR_CODE_COMMAND, callBack: (status: Boolean) -> Unit) {
        // Every other QR command returns without touching the stored text.
        if (event != QR_CODE_COMMAND.SCAN_QR_CODE_END) return
        // When no callback has been left, the safe call skips it but callBack below still runs.
        IpcMain._SEND_callBack_QR_CODE_END?.invoke(BmsInfoMainConfig.qRCode)
        // true only when the scan produced non-empty text.
        callBack(BmsInfoMainConfig.qRCode.isNotEmpty())
    }
}
