/*
 * Builds the top bar of the device-selection screen: a menu button on the left, a filter field or
 * title in the middle, and a scan toggle on the right. The menu offers QR-code scanning, a direct
 * MAC connection dialog, and app restart or exit, and a chosen device is passed to
 * BmsInfoMainConfig.openDeviceBmsWork. The QR scan and the menu button share the bus key
 * "ControlButton::filter::Name::UP". When a scanned code matches no listed device, scanBtnQrCode
 * posts the code to that key, and the observer that ControlButton registers writes it into
 * mHomeStrings.filterName, which DeviceLinkStatus reads. The scan toggle keeps isRefreshIng and
 * BmsInfoMainConfig.scanningWork equal and starts or stops the scan.
 */
package com.cytador.kkbms.assistant.ui.driverSelect.components

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cody.bus.ElegantBus
import cody.bus.ObserverWrapper

import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.ipcChannel.IpcMain
import com.cytador.kkbms.assistant.ipcChannel.LiveEvent
import com.cytador.kkbms.assistant.ui.AppPageRoute
import com.cytador.kkbms.assistant.ui.Dialog.ShowBtnListDialog
import com.cytador.kkbms.assistant.ui.Dialog.ShowDialogMain
import com.cytador.kkbms.assistant.ui.config.element.SingleInput
import com.cytador.kkbms.assistant.ui.driverSelect.SelectedBtMainStrings
import com.cytador.kkbms.assistant.ui.driverSelect.mHomeStrings
import com.cytador.kkbms.assistant.ui.theme.colorBackground
import com.cytador.kkbms.assistant.ui.theme.colorTextPrimaryVariant
import com.cytador.kkbms.assistant.ui.theme.colorTextSecondaryVariant
import com.cytador.kkbms.assistant.ui.updateIfChanged
import com.cytador.kkbms.assistant.util.isValidMacAddress

import com.cytador.kkbms.assistant.R

import java.util.Locale

import org.apache.commons.text.similarity.LevenshteinDistance

/**
 * Places the three bar parts in one row pushed to both edges. isRefreshIng is passed through to
 * ProfileButton, which both reads and toggles it, so the caller sees every change of the scan
 * state.
 */
@Composable
fun driverSelectActionBar(modifier: Modifier = Modifier,isRefreshIng:MutableState<Boolean>) {

    Row(
        modifier = modifier.background(colorBackground).fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment= Alignment.Top
    ) {
        // 左侧控制按钮
        ControlButton()


        DeviceLinkStatus(Modifier.padding(top = 10.dp,bottom = 10.dp))

        // 右侧刷新按钮
        ProfileButton(isRefreshIng=isRefreshIng)
    }
}

@Composable
private fun ControlButton(modifier: Modifier = Modifier) {

    // Used for the toasts below and passed to scanBtnQrCode.
    val context = LocalContext.current

    // Visibility of the menu list dialog: the menu Surface sets it and the dialog's onConfirm
    // clears it.
    val isShowDialog= remember { mutableStateOf(false) }

    // Visibility of the direct MAC connection dialog, set by the "蓝牙MAC直连" menu entry.
    val isShowFilterNameDialog= remember { mutableStateOf(false) }
    val isShowFilterNameFooDialog= remember { mutableStateOf(false) }

   // Chooses which input the dynamic binding dialog shows and checks: true means device name,
   // false means MAC address.
   val isFooFilterDeviceName= remember { mutableStateOf(false) }




    if (isShowFilterNameFooDialog.value) {
        // These states are remembered inside the if block, so they are dropped when the dialog
        // closes, and each reopening starts with empty input.
        val inputMacAddress = remember { mutableStateOf("") }
        val inputDeviceName = remember { mutableStateOf("") }
        val isMacAddressValid = remember { mutableStateOf(false) }
        val title = remember { mutableStateOf("动态绑定") }
        val text = remember { mutableStateOf("当指定名称设备出现后立即执行连接 (中耗电)") }
        val buttons = remember { mutableStateOf(mutableListOf("确认")) }

        ShowDialogMain(
            title = title,
            description = text,
            btnList = buttons,
            onConfirm = { name, clickBackBtn, clickUseBtn ->
                //隐藏弹窗
                if(clickBackBtn||clickUseBtn){
                    // When the callback reports a back press or a button use, the dialog closes
                    // first, whatever the result of the confirm check below.
                    isShowFilterNameFooDialog.value =false
                }

                if(name=="确认"){
                    // On confirm only the field for the current mode is checked, and an empty
                    // value only raises a toast.
                    if(isFooFilterDeviceName.value){
                        if(inputDeviceName.value.length<=0){
                            Toast.makeText(context,"匹配内容不能为空", Toast.LENGTH_SHORT).show()
                        }
                    }else{
                        if(inputMacAddress.value.length<=0){
                            Toast.makeText(context,"匹配内容不能为空", Toast.LENGTH_SHORT).show()
                        }
                    }
                }

            }
        )
        {


            if(isFooFilterDeviceName.value){
                // Each branch remembers its own inputSn, so the text shown in one mode does not
                // carry over when isFooFilterDeviceName flips. The confirm handler reads
                // inputDeviceName or inputMacAddress, not inputSn.
                val inputSn = remember { mutableStateOf("") }
                SingleInput(
                    Modifier.padding(top=10.dp, bottom = 10.dp),
                    null,
                    title = "设备名称(75%匹配)",
                    description = "示例：06002012SZHL250307...",
                    input = inputSn,
                    onValueChange = { name ->
                        inputDeviceName.value = name
                    }
                )
            }else{
                val inputSn = remember { mutableStateOf("") }
                SingleInput(
                    Modifier.padding(top=10.dp, bottom = 10.dp),
                    null,
                    title = "MAC地址(85%匹配)",
                    description = "示例：AB:BB:FB:CD:25:FF"+"\n"+"分隔：- 与 :  分隔 (支持分隔或不分隔)",
                    input = inputSn,
                ) { macAddr ->
                    var mac=  macAddr.replace("-", "").replace(":", "")
                    // Normalises the typed MAC: separators are removed, a colon is added after
                    // each pair of hex digits, and the trailing colon is cut. For example,
                    // "ab-bb-fb-cd-25-ff" becomes "abbbfbcd25ff", then "ab:bb:fb:cd:25:ff:", then
                    // "ab:bb:fb:cd:25:ff". Letter case is kept, and an odd last digit stays
                    // unpaired, so "ABC" gives "AB:C".
                    mac=  mac.replace(Regex("[A-Fa-f0-9]{2}"), "$0:")
                    mac=  mac.replace(Regex(":$"), "")
                    inputMacAddress.value= mac
                    // Validity is recomputed on every keystroke from the normalised value.
                    isMacAddressValid.value=  isValidMacAddress(inputMacAddress.value)
                }

            }
        }


    }



    if (isShowFilterNameDialog.value) {
        // Remembered inside the if block, so each opening of the dialog starts blank.
        val inputMacAddress = remember { mutableStateOf("") }
        val isMacAddressValid = remember { mutableStateOf(false) }
        val title = remember { mutableStateOf("MAC地址直链") }
        val buttons = remember { mutableStateOf(mutableListOf("确认")) }

        ShowDialogMain(
            title = title,
            btnList = buttons,
            onConfirm = { name, clickBackBtn, clickUseBtn ->
                 //隐藏弹窗
                if(clickBackBtn||clickUseBtn){
                    isShowFilterNameDialog.value =false
                }

                if(name=="确认"){
                    // The check uses the normalised value built in the input callback below, not
                    // the raw text.
                    val isMac= isValidMacAddress(inputMacAddress.value)
                    if (isMac) {
                        // Opens the device with an empty name and 0 as the last argument, then
                        // closes the dialog even if the callback flags did not close it.
                        BmsInfoMainConfig.openDeviceBmsWork(inputMacAddress.value,"",0);
                        isShowFilterNameDialog.value =false
                    } else {
                        // The toast shows the rejected value when there is one, or says the
                        // address is empty.
                        Toast.makeText(context,if (inputMacAddress.value.isNotEmpty()) inputMacAddress.value + "不符合MAC规范" else "MAC地址为空", Toast.LENGTH_SHORT).show()
                    }
                }

            }
        )
        {
            val inputSn = remember { mutableStateOf("") }
            SingleInput(
                Modifier.padding(top=10.dp, bottom = 10.dp),
                null,
                title = "MAC地址",
                description = "示例：AB:BB:FB:CD:25:FF"+"\n"+"分隔：- 与 :  分隔 (支持分隔或不分隔)",
                input = inputSn,
            ) { macAddr ->
                var mac=  macAddr.replace("-", "").replace(":", "")
                // The same normalisation as in the dynamic binding dialog: drop "-" and ":", pair
                // the hex digits with colons, and cut the trailing colon.
                mac=  mac.replace(Regex("[A-Fa-f0-9]{2}"), "$0:")
                mac=  mac.replace(Regex(":$"), "")
                inputMacAddress.value= mac
                isMacAddressValid.value=  isValidMacAddress(inputMacAddress.value)
            }



        }


    }

    // 扫描方式选择弹窗
    if(isShowDialog.value){
        // These four entries are the only ones offered. onConfirm compares the clicked text with
        // literal strings, so renaming an entry here requires changing its comparison too.
        val btnList = mutableListOf(
            "扫码获取",
            "蓝牙MAC直连",
            "快速重开助手",
            "⛔退出助手",
        )

        val title = remember { mutableStateOf("选择扫描方法") }

        // btnList is rebuilt on every recomposition, but remember keeps only the first list.
        val btns = remember { mutableStateOf(btnList) }

        ShowBtnListDialog(

            btnList = btns,
            title = title,
            onConfirm={name, clickBackBtn, clickUseBtn ->
                isShowDialog.updateIfChanged(false)
                if(name!=null){
                    if(name=="扫码获取"){
                        // Returns at once; matching and connecting happen later in the scanner
                        // callback inside scanBtnQrCode.
                        scanBtnQrCode(context,mHomeStrings)
                    }
                    if(name=="跳转到设置"){
                        isShowDialog.value =false
                        AppPageRoute.ShowConfigPage()
                    }
                    if(name=="快速重开助手"){
                        IpcMain.appCommand.restartApp(1500)
                    }
                    if(name=="⛔退出助手"){
                        IpcMain.appCommand.stopApp(1500)
                    }
                    if(name=="露头就秒"){
                        isShowFilterNameFooDialog.value=true
                    }


                    if(name=="蓝牙MAC直连"){
                        isShowFilterNameDialog.value=true
                    }

                    if(name=="动态匹配MAC"){
                        isShowFilterNameFooDialog.value=true
                    }

                    if(name=="动态匹配名称"){
                        isShowFilterNameFooDialog.value=true
                        isFooFilterDeviceName.value=false
                    }


                }
            }
        )
    }

    // Keyed on Unit, so the observer is registered once when ControlButton enters composition and
    // removed when it leaves. While it is gone, filter strings posted by scanBtnQrCode are not
    // applied.
    DisposableEffect(Unit) {
    val filterObserver = object: ObserverWrapper<Any>() {
        override fun onChanged(us: Any?) {
            // Payloads that are not strings are ignored.
            if(us is String){
                mHomeStrings.filterName.value =us
            }
        }
    }
    ElegantBus.getDefault("ControlButton::filter::Name::UP").observeForever(filterObserver)
    onDispose { ElegantBus.getDefault("ControlButton::filter::Name::UP").removeObserver(filterObserver) }
    }


    // A round 48 dp white button labelled 菜单 that opens the menu dialog.
    Surface(
        onClick = { isShowDialog.value=true },
        modifier = modifier.size(48.dp),
        shape = CircleShape,
        color = Color.White
    ) {
        Box(Modifier.fillMaxSize(),contentAlignment = Alignment.Center) { Text("菜单") }
    }
}



/**
 * Sets the scanning UI flag and starts the BLE scan before the QR scanner. When the scanner
 * callback runs, it opens the listed device whose name is most similar to the scanned code, or
 * posts the code as a list filter if no name is similar enough.
 */
fun scanBtnQrCode(context: Context, strings: SelectedBtMainStrings){
    // 先设置为待扫描状态, 再开始扫描
    BmsInfoMainConfig.isScanningUiWorkIng.value = true
    IpcMain.startScan()
    IpcMain.scanQrCodeStart {

        // qRCode is read from BmsInfoMainConfig when the callback runs. If it is empty, the result
        // is only a toast.
        if (BmsInfoMainConfig.qRCode.isNotEmpty()) {
            // 优先使用塔式SN名称, 为空时使用二维码内容
            val qrCode = BmsInfoMainConfig.towerSnItem?.snName2.orEmpty().ifEmpty {
                BmsInfoMainConfig.qRCode
            }


            // Both sides are uppercased before comparing, so case differences add no edit
            // distance. This branch requires qRCode to be non-empty, so qrCode is never empty and
            // the divisor below is at least 1.
            val upperQrCode = qrCode.uppercase(Locale.getDefault())
            val calc = LevenshteinDistance.getDefaultInstance()
            var tempValue = 0.0
            var connectMac = ""
            var connectName = ""
            for (item in strings.bleDeviceLIst) {
                // Similarity is 1 minus the Levenshtein edit distance divided by the longer
                // length. For example, name "ABCD1234" against code "ABCD1235" has distance 1 and
                // length 8, which gives 0.875.
                val tempName: String = item.name
                // 相似度超过 65% 时记录最相似的设备
                val vv =
                    1 - (calc.apply(tempName.uppercase(Locale.getDefault()), upperQrCode).toDouble() / Math.max(
                        item.name.length,
                        qrCode.length
                    ))

                // Both comparisons are strict: a device at exactly 0.65 is skipped, and on a tie
                // the first listed device wins. tempValue starts at 0.0, so the first device above
                // 0.65 always becomes the candidate.
                if (vv > 0.65 && tempValue < vv) {
                    connectMac = item.mac
                    connectName = item.name
                    tempValue = vv;
                }

            }

            // connectMac stays empty only when no device passed the threshold.
            if (connectMac.isNotEmpty()) {
                BmsInfoMainConfig.openDeviceBmsWork(connectMac,connectName,0)
            } else {
                if (qrCode.isNotEmpty() && connectMac.isEmpty()) {
                    // Sends the code on the key that ControlButton observes, which copies it into
                    // mHomeStrings.filterName and makes DeviceLinkStatus show it in the filter
                    // field.
                    LiveEvent.runMainSendBus("ControlButton::filter::Name::UP",qrCode)
                    Toast.makeText(context, "扫描成功 正在展示过滤结果", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(context, "扫描成功 未获取到内容", Toast.LENGTH_SHORT).show()
                }
            }

        } else {
            Toast.makeText(context, "未获取到内容", Toast.LENGTH_SHORT).show()
        }
    }
}


@Composable
private fun DeviceLinkStatus(modifier: Modifier = Modifier) {
// Stacks the status content vertically with 4 dp gaps, centred horizontally.
Column(modifier=modifier,verticalArrangement = Arrangement.spacedBy(4.dp),horizontalAlignment=Alignment.CenterHorizontally) {
    Row(
        Modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {

        // The filter field replaces the title once the device list reaches 8 entries or a filter
        // is already set, so a filter posted from a QR scan stays visible even with a short list.
        if (mHomeStrings.bleDeviceLIst.size >= 8 || (mHomeStrings.filterName.value.isNotEmpty())) {
            // Edits write straight into the shared filterName state, which the bus observer in
            // ControlButton also writes.
            TextField(
                value = mHomeStrings.filterName.value,
                onValueChange = { mHomeStrings.filterName.value = it },
                modifier = Modifier.height(43.dp).fillMaxWidth(0.8f).offset(y= -(8.dp)).onKeyEvent { event -> (event.key == Key.Enter) },
                textStyle = TextStyle(color = Color.Black, fontSize = 10.sp),
                placeholder = { },
                leadingIcon = { },
                singleLine = true,
                colors = TextFieldDefaults.colors().copy(
                    focusedContainerColor = Color.White,
                    unfocusedContainerColor = Color.White,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                    disabledIndicatorColor = Color.Transparent,
                    focusedTrailingIconColor = colorTextSecondaryVariant,
                    unfocusedTrailingIconColor = colorTextSecondaryVariant,
                    disabledTrailingIconColor = colorTextSecondaryVariant,
                    cursorColor = colorTextSecondaryVariant,
                    disabledLabelColor = colorTextSecondaryVariant,
                    disabledContainerColor = Color.White,
                    focusedLabelColor = colorTextSecondaryVariant
                )
            )
        }else{
            var isRoute = false
            Text(
                text = "搜索蓝牙设备",
                color = colorTextPrimaryVariant,
                style = MaterialTheme.typography.titleMedium, // 使用主题中定义的标题样式
                fontWeight = FontWeight.Bold,
                modifier = Modifier.clickable {
                    isRoute=!isRoute
                }
            )
        }
    }
}

}

/**
 * A round button that switches the device scan on and off. While scanning it shows a pause icon
 * and a small progress ring, and its click keeps the shared refresh state and the config scan flag
 * equal.
 */
@Composable
fun ProfileButton(
    modifier: Modifier = Modifier,
    isRefreshIng:MutableState<Boolean>,
) {

    // 仅在刷新中时执行旋转动画
    val rotation by if (isRefreshIng.value) {
        // The transition is created only in the scanning branch, so it leaves composition when
        // scanning stops, and the angle starts again from 0 next time.
        val infiniteTransition = rememberInfiniteTransition()
        infiniteTransition.animateFloat(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(
                tween<Float>(
                    durationMillis = 1260, // 1.26秒单次旋转
                    easing = LinearEasing
                ),
                RepeatMode.Restart
            )
        )
    } else {
        // When idle, the angle is a fixed remembered 0.
        remember { mutableStateOf(0f) }
    }

    // The click flips isRefreshIng and copies the new value into BmsInfoMainConfig.scanningWork
    // before calling startScan or stopScan, so the UI state and the config match after each click.
    Surface(
        onClick = {
            //设置搜索台状态
            val isRefr = !isRefreshIng.value
            isRefreshIng.value = isRefr
            BmsInfoMainConfig.scanningWork.set(isRefr)
            if(isRefr){
                IpcMain.startScan()
            }else{
                IpcMain.stopScan()
            }

        },
        modifier = modifier.size(48.dp),
        shape = CircleShape,
        color = Color.White,
    ) {

        Box(Modifier.fillMaxSize(),contentAlignment = Alignment.Center) {

            // Shows the pause icon while scanning and the refresh icon while idle.
            Image(
                painter = painterResource(id = if (isRefreshIng.value) {  R.drawable.ic_stash_pause2  } else { R.drawable.ic_refresh }),
                modifier= Modifier.size(20.dp),
                contentDescription = null
            )

        }

        // The 15 dp progress ring is drawn in the same Surface as the icon, only while scanning.
        if(isRefreshIng.value){
            CircularProgressIndicator(
                modifier = Modifier.size(15.dp) ,
                color = Color(0xFFBAC8E0)
            )
        }
    }
}
