/*
 * Builds a sub-page where the user confirms which Bluetooth GATT characteristics and which RS485
 * protocol a device uses, then passes that choice to BmsInfoMainConfig. Scanned services come in
 * through either updateGattList overload. Each overload rebuilds allGattProtocolList in the shared
 * SubRs485SniffStrings and then calls updateProtocolTest, which preselects channels and a protocol
 * from the device name and from which characteristics are unique. The page composable reads and
 * writes the same MutableState fields through accordion cards and switches. ShowBottomBar's
 * confirm button checks those fields through isSelect before calling setAsRs485Bms and
 * openDeviceBmsWork. The update functions only log and return until ShowSubPageRs485Sniff has
 * created strings.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo.contBmsPage

import android.bluetooth.BluetoothGattService
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvishew.xlog.XLog
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.Config
import com.cytador.kkbms.assistant.R
import com.cytador.kkbms.assistant.ui.config.element.DescriptiveSwitchItem
import com.cytador.kkbms.assistant.ui.element.AccordionElevatedCard
import com.cytador.kkbms.assistant.ui.element.AccordionElevatedCardItemType
import com.cytador.kkbms.assistant.ui.theme.ColorConfigPage
import com.cytador.kkbms.assistant.util.ConnectCore.Rs485DeviceProbeBluetoothUtil
import com.cytador.kkbms.assistant.util.DeviceGattInfo
import com.cytador.kkbms.assistant.util.GattCharacteristicInfo
import com.cytador.kkbms.assistant.util.macMask

/**
 * A singleton holds all page state, so selections and scanned lists outlive recomposition and
 * leaving the page. Every function here reads the same strings instance rather than taking it as a
 * parameter.
 */
object SubRs485Sniff {
    // 子页面 ID start  ------------------------------------------------------------------------
    const val ID ="sub_cont_rs485_sniff"
    // 子页面 ID end  ------------------------------------------------------------------------

    var strings: SubRs485SniffStrings? = null
    /**
     * Holds the page's observable state: the scanned service list, the selectable channel items,
     * the current read/write/protocol selections and the notify/read switch values. The defaults
     * put autoItem (id 0) in both channel selections and the last listProtocol entry (id 0) in the
     * protocol selection, so isSelect reports nothing chosen until detection or the user changes
     * them.
     */
    data class SubRs485SniffStrings(
        val gattList: SnapshotStateList<BluetoothGattService> = mutableStateListOf(),
        val allGattProtocolList:  SnapshotStateList<AccordionElevatedCardItemType> = mutableStateListOf(),
        val autoItem : AccordionElevatedCardItemType = AccordionElevatedCardItemType(
            name = "未选择",
            description = "如果您不清楚UUID是多少请联系制造商",
            tag = listOf("read","write","notify","indicate"),
            id=0,
            isTipStyle = true,
            serviceUUID = "",
        ),
        val notItem : AccordionElevatedCardItemType = AccordionElevatedCardItemType(
            name = "不需要",
            description = "如果您的设备是只读的请选此(慎选)",
            tag = listOf("write"),
            id=999,
            isTipStyle = false,
            serviceUUID = "",
        ),
        val FFF1oF0Item : AccordionElevatedCardItemType = AccordionElevatedCardItemType(
            name = "F1F0",
            description = "0000FFF1-0000-1000-8000-00805F9B34FB",
            tag = listOf("write","notify"),
            id=65521,
            isTipStyle = true,
            serviceUUID = "0000FFF0-0000-1000-8000-00805F9B34FB",
        ),
        val FFE1oE0Item : AccordionElevatedCardItemType = AccordionElevatedCardItemType(
            name = "E1E0",
            description = "0000FFE1-0000-1000-8000-00805F9B34FB",
            tag = listOf("write","notify"),
            id=65504,
            isTipStyle = true,
            serviceUUID = "0000FFE0-0000-1000-8000-00805F9B34FB",
        ),
        val selectedReadGattProtocol: MutableState<AccordionElevatedCardItemType?> = mutableStateOf(autoItem),
        val selectedWriteGattProtocol: MutableState<AccordionElevatedCardItemType?> = mutableStateOf(autoItem),
        val deviceSN: MutableState<String> = mutableStateOf(""),
        val isNotify: MutableState<Boolean> = mutableStateOf(false),
        val isRead: MutableState<Boolean> = mutableStateOf(false),

        val listProtocol: List<AccordionElevatedCardItemType> = listOf(
            AccordionElevatedCardItemType(
                name = "清风 (APP/小程序)",
                description = "485标准协议(自动嗅探)",
                id=1,
                isTipStyle = false,
                serviceUUID = "",
            ),
            AccordionElevatedCardItemType(
                name = "KK模块系列 (APP)",
                description = "485标准协议(自动嗅探)",
                id=6,
                isTipStyle = false,
                serviceUUID = "",
            ),
            AccordionElevatedCardItemType(
                name = "HZMM  (小程序)",
                description = "RS485标准协议",
                id=2,
                isTipStyle = false,
                serviceUUID = "",
            ),
            AccordionElevatedCardItemType(
                name = "一查协议  (小程序)",
                description = "基于RS485自动嗅探",
                id=5,
                isTipStyle = false,
                serviceUUID = "",
            ),
            AccordionElevatedCardItemType(
                name = "未识别到",
                description = "单击此选项选择协议",
                id=0,
                isTipStyle = true,
                serviceUUID = "",
            ),

            ),
        val selectedProtocol :MutableState<AccordionElevatedCardItemType?> = mutableStateOf(listProtocol.last())
    ){
        // Runs after all properties are initialised, so the four preset items already exist when
        // they are copied into the list.
        init {
            // 初始化 allGattProtocolList
            resetAllGattProtocolList()
        }
        // Restores the list to the four presets in a fixed order (autoItem, notItem, FFF1oF0Item,
        // FFE1oE0Item), and scanned entries are appended after them. Clearing first means repeated
        // scans replace old entries instead of duplicating them.
        fun resetAllGattProtocolList(){
            allGattProtocolList.clear()
            allGattProtocolList.addAll(
                listOf(
                    autoItem,
                    notItem,
                    FFF1oF0Item,
                    FFE1oE0Item
                ))
        }
    }
    /**
     * ShowBottomBar destructures this by position (isSelect first, isReadGatt second), so
     * reordering the constructor parameters would silently change what the button checks.
     */
    data class SelectState(
        var isSelect: Boolean = false,
        var isReadGatt: Boolean = false,
        var isWriteGatt: Boolean = false,
        var isNotify: Boolean = false,
        var isRead: Boolean = false
    )

    /**
     * A null strings or a null selection leaves the matching flag false. Id 0 means "not chosen"
     * for both autoItem and the "未识别到" protocol entry. notItem (id 999) therefore counts as a
     * chosen channel.
     */
    fun isSelect(): SelectState {

        val strings = strings
        // 检查是否设定过tag
        val readGatt = strings?.selectedReadGattProtocol?.value
        val writeGatt = strings?.selectedWriteGattProtocol?.value
        val protocol = strings?.selectedProtocol?.value
        var isSelect = false
        var isReadGatt = false
        var isWriteGatt = false
        var isNotify = false
        var isRead = false
        /**
         * For example, the default protocol selection is listProtocol.last() with id 0, so
         * isSelect stays false until detection or the user picks id 1, 2, 5 or 6.
         */
        if(    protocol !=null && protocol.id!=0 ){// 必须是指定协议
            isSelect = true
        }
        if( readGatt !=null &&  readGatt.id!=0 ){
            isReadGatt = true
        }
        if( writeGatt !=null &&  writeGatt.id!=0 ){
            isWriteGatt = true
        }
        isNotify = strings?.isNotify?.value ?: false
        isRead = strings?.isRead?.value ?: false
        return SelectState(isSelect,isReadGatt,isWriteGatt,isNotify,isRead)
    }

    /**
     * This object-level value is separate from strings.deviceSN and acts as the second fallback
     * when the name is chosen, both here and in the confirm button.
     */
    var deviceSN  = mutableStateOf("")
    /**
     * Read once when the page's effect starts; if it is non-empty it is fed to the list overload
     * of updateGattList.
     */
    var gattSnapshot = mutableStateListOf<BluetoothGattService>()
    /**
     * Within this file it is assigned only when it is still null and no stored GATT record exists,
     * so at most one probe is created from this page.
     */
    var rs485Device : Rs485DeviceProbeBluetoothUtil? = null

    /**
     *  根据设备名称更新协议类型 ,
     */
    fun updateProtocolTest(){
        // Detection needs the shared state. Before ShowSubPageRs485Sniff creates it, the function
        // only logs.
        val string = strings
        if(string==null){
            XLog.e("<updateProtocolTest> strings is null")
            return
        }
        // 获取 设备名称  ----------------------
        val nameString = run nameString@{
            // The name comes from the first non-empty source in this order: strings.deviceSN, the
            // object's deviceSN, the stored BLE name, then the stored device SN. If all of them
            // are empty, the name is an empty string and none of the checks below match.
            val sn = string.deviceSN.value // 优先取 deviceSN
            if(sn.isNotEmpty()){
                return@nameString sn
            }
            // 没有SN 取唯一SN
            val uniqueSN = deviceSN.value
            if(uniqueSN.isNotEmpty()){ return@nameString uniqueSN }
            val deviceBleNam = BmsInfoMainConfig.device.bleName
            if(deviceBleNam.isNotEmpty()){
                return@nameString deviceBleNam
            }
            val deviceSNX = BmsInfoMainConfig.device.deviceSN
            if(deviceSNX.isNotEmpty()){
                return@nameString deviceSNX
            }
            ""
        }

        // The match needs at least three characters before "B0B3", in any case. For example,
        // "ABCb0b3" matches, but "AB0B3" does not because only one character comes before it.
        val isTargetDevice = Regex(".{3,5}B0B3", RegexOption.IGNORE_CASE).containsMatchIn(nameString)
        // The pattern is anchored at the start and the separator is optional, so "HZMN-60803" and
        // "HZMN60803" both match, while "X-HZMN" does not.
        val isHZMMDevice = Regex("^HZM[A-Z][-_]?", RegexOption.IGNORE_CASE).containsMatchIn(nameString)
        val isJDY33Device = nameString.contains("JDY-33-BLE")
        // The pattern is case-sensitive and anchored at the start. "KKT525-A" matches, but
        // "525-KKT" does not because the text must begin with KKT and digits followed by a hyphen.
        val isKKTDevice = Regex("^KKT\\d+-").containsMatchIn(nameString)

        // 如果 能识别到  ---------------------- JDY-33-BLE
        if(isJDY33Device){
            // The presets are named "E1E0" and "F1F0" and contain none of the searched substrings,
            // so only scanned characteristics whose names contain "FFE1" can match here.
            val results = string.allGattProtocolList.filter { it ->
                it.isWrite && it.tag.contains("notify") && it.name.uppercase().contains("FFE1")
            }
            // A choice is made only when exactly one entry matches. With zero or several matches
            // the current selections stay as they are. The same item is used for both read and
            // write.
            if(results.size ==1){
                string.selectedWriteGattProtocol.value = results[0]
                string.selectedReadGattProtocol.value = results[0]
                // firstOrNull returns null if no entry has that id, and isSelect then treats a
                // null protocol as not selected.
                val protocol = string.listProtocol.firstOrNull { it.id == 1 }
                string.selectedProtocol.value = protocol
            }
        }

        // 如果 能识别到  ---------------------- 525-KKT   ^KKT\d+
        if(isKKTDevice){
            val results = string.allGattProtocolList.filter { it ->
                it.isWrite && it.tag.contains("notify") && it.name.uppercase().contains("FFE1")
            }
            if(results.size ==1){
                string.selectedWriteGattProtocol.value = results[0]
                string.selectedReadGattProtocol.value = results[0]
                val protocol = string.listProtocol.firstOrNull { it.id == 6 }
                string.selectedProtocol.value = protocol
            }
        }

        // 如果 能识别到  ---------------------- HZMM/HZMN-60803  ^HZM[A-Z][-_]?
        if(isHZMMDevice){
            // This filter accepts any of four name fragments, so the single-match rule fails more
            // easily here. For example, a device that has both FFE1 and FFF1 writable notify
            // characteristics gets no automatic pick.
            val results = string.allGattProtocolList.filter { it ->
                val name = it.name.uppercase()
                it.isWrite && it.tag.contains("notify") && name.let {
                    it.contains("FFF1") || it.contains("FFF0") || it.contains("FFE1") || it.contains("FFE0")
                }
            }
            if(results.size ==1){
                string.selectedWriteGattProtocol.value = results[0]
                string.selectedReadGattProtocol.value = results[0]
                val protocol = string.listProtocol.firstOrNull { it.id == 2 }
                string.selectedProtocol.value = protocol
            }
        }


        // Regex(".{3,5}B0B3", RegexOption.IGNORE_CASE) 忽略大小写
        // 如果 能识别到  ---------------------- 一查协议
        if(isTargetDevice){
            // The blocks run in sequence and none returns early, so when a name passes more than
            // one check, the last matching block decides the channels and the protocol.
            val results = string.allGattProtocolList.filter { it ->
                it.isWrite && it.tag.contains("notify") && it.name.uppercase().contains("FFE0")
            }
            if(results.size ==1){
                string.selectedWriteGattProtocol.value = results[0]
                string.selectedReadGattProtocol.value = results[0]
                // 选中协议
                val protocol = string.listProtocol.firstOrNull { it.id == 5 }
                string.selectedProtocol.value = protocol
            }
        }

        // 尝试识别 write、read、notify
        val presets = listOf(string.autoItem, string.notItem, string.FFF1oF0Item, string.FFE1oE0Item)
        // Presets are excluded by reference identity, so only the four preset objects themselves
        // are dropped. A scanned entry that happens to have equal fields is still counted.
        val writeList = string.allGattProtocolList.filter { it ->
            it.id!=0 && presets.none { p -> p === it } && it.isWrite
        }
        // These lists leave out the four preset items, so only scanned entries count toward the
        // size checks below.
        val readList = string.allGattProtocolList.filter { it ->
            it.id!=0 && presets.none { p -> p === it } && it.tag.contains("read")
        }
        val notifyList = string.allGattProtocolList.filter { it ->
            it.id!=0 && presets.none { p -> p === it } && it.tag.contains("notify")
        }

        //  尝试自动选择  write
        if(writeList.size ==1){
            string.selectedWriteGattProtocol.value = writeList[0]
        }
        //  尝试自动选择  read、 notify
        if (notifyList.size ==1){
            // These generic picks run after the name-based blocks and can replace their channel
            // choices. A unique notify-capable entry is preferred over a unique readable one. For
            // example, one notify characteristic plus two readable ones selects the notify one.
            string.selectedReadGattProtocol.value = notifyList[0]
        }else if(readList.size ==1){
            string.selectedReadGattProtocol.value = readList[0]
        }


    }
    /**
     * 更新 GATT 列表 (最新)
     */
    fun updateGattList(gattStore: DeviceGattInfo){
        // This overload rebuilds the selectable list from the stored GATT record rather than from
        // live services, and it does not touch strings.gattList.
        XLog.i("<updateGattList>  gattStore->"+" ${gattStore.services.size} ")
        val string = strings

        if(string==null){
            XLog.e("<updateGattList> strings is null")
            return
        }
        // Any selection that points to a scanned item from an earlier call keeps that object
        // unless updateProtocolTest below replaces it.
        string.resetAllGattProtocolList()
        var index = 0
        // Services are walked last to first, and ids increase from 1 in that order. For example,
        // two services with two characteristics each give the services ids 1 and 4 and the
        // characteristics ids 2, 3, 5 and 6. Id 0 is never reused for a scanned item.
        for (service in gattStore.services.reversed()) {
            string.allGattProtocolList.add(
                AccordionElevatedCardItemType(
                    name = GattCharacteristicInfo.subUuidName(service.uuid),
                    description = "${service.uuid}",
                    tag = GattCharacteristicInfo.getPropertiesTagList(service.type),
                    id=++index,
                    isTipStyle = false,
                    serviceUUID = "",
                )
            )
            // 特征添加到协议列表
            for (characteristic in service.characteristics) {
                // Each characteristic row carries its service UUID and both raw objects, so later
                // code can resolve the actual service and characteristic. Service rows have an
                // empty serviceUUID and no bound objects.
                string.allGattProtocolList.add(
                    AccordionElevatedCardItemType(
                        name = GattCharacteristicInfo.subUuidName(characteristic.uuid),
                        description = "${characteristic.uuid}",
                        tag = GattCharacteristicInfo.getPropertiesTagList(characteristic.properties).filter {
                            // Only these six property tags are kept. The read/notify filters and
                            // the tag checks in the confirm button depend on the exact spellings
                            // "read" and "notify".
                            listOf("read", "write", "notify", "indicate","write no response","signed write").contains(it
                            )
                        },
                        id=++index,
                        isTipStyle = false,
                        serviceUUID = characteristic.serviceUUID.toString(),
                        bindData1 = service,
                        bindData2 = characteristic,
                    )
                )

            }
        }
        // Detection runs on every rebuild, so a new scan can overwrite the user's earlier picks
        // whenever a single match or unique channel is found.
        updateProtocolTest()


    }

    /**
     * Unlike the stored-record overload, this keeps the services in the given order and also
     * copies them into strings.gattList. The confirm button checks strings.gattList to decide
     * whether any services are known.
     */
    fun updateGattList(gattList: List<BluetoothGattService>){
        // Any exception while building the list or during detection is caught and logged, so a
        // failure leaves the list partly built instead of ending the caller.
        try {
            XLog.i("<updateGattList>  gattList->"+" ${gattList.size} ")
            val string = strings
            if(string==null){
                XLog.e("<updateGattList> strings is null")
                return
            }
            // The list is cleared before the copy, so passing an empty list empties the known
            // services and leaves only the four presets selectable.
            string.gattList.clear()
            string.gattList.addAll(gattList)
            string.resetAllGattProtocolList()
            var index = 0
            for (service in string.gattList) {
                string.allGattProtocolList.add(
                    AccordionElevatedCardItemType(
                        name = GattCharacteristicInfo.subUuidName(service.uuid),
                        description = "${service.uuid}",
                        tag = GattCharacteristicInfo.getPropertiesTagList(service.type),
                        id=++index,
                        isTipStyle = false,
                        serviceUUID = "",
                    )
                )
                // 特征添加到协议列表
                for (characteristic in service.characteristics) {
                    string.allGattProtocolList.add(
                        AccordionElevatedCardItemType(
                            name = GattCharacteristicInfo.subUuidName(characteristic.uuid),
                            description = "${characteristic.uuid}",
                            tag = GattCharacteristicInfo.getPropertiesTagList(characteristic.properties).filter {
                                listOf("read", "write", "notify", "indicate","write no response","signed write").contains(it
                                )
                            },
                            id=++index,
                            isTipStyle = false,
                            serviceUUID = characteristic.service.uuid.toString(),
                            bindData1 = service,
                            bindData2 = characteristic,
                        )
                    )

                }
            }
            // 协议识别
            updateProtocolTest()

        }catch (e: Exception){
            // The failure is only logged, and the caller receives no error.
            XLog.e("updateGattList(gattList: List<BluetoothGattService>) ",e)
        }
    }


    // 公用底部条
    @Composable
    fun ShowBottomBar(){
        // Captured during composition because the click lambda runs outside it and needs a context
        // for Toast.
        val context =LocalContext.current
        // The outer padding adds the system navigation bar height, so the button sits above the
        // bar on edge-to-edge screens.
        Column(
            modifier = Modifier
                .padding(bottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()) // 以导航栏底部内边距作为底部间距
                .padding(vertical = 10.dp, horizontal = 10.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ){
            Box(Modifier.fillMaxWidth(),
                contentAlignment = Alignment.Center ){
                // On press, this refuses when no read channel is chosen and neither gattList nor
                // the stored record has services. It runs detection when neither a protocol nor a
                // read channel is set, and proceeds once either one is set. Read and write UUIDs
                // are taken from each item's description. The notify/read flags come from the
                // switches when the read item supports both and one is on, otherwise from its
                // tags. A write item that is null, has id 0 or is notItem is sent as empty strings.
                Button(
                    onClick = {
                        //------------------------------------ 检查分析用到的对象 ------------------------------
                        val string = strings ?:return@Button

                        // ------------------------------------ 回调 ------------------------------
                        val gattStore = BmsInfoMainConfig.device.gattStore
                        val (isSelected,isReadGatt) = isSelect()

                        // 读通道未选择且 GATT 列表为空时提示
                        if(!isReadGatt && ( string.gattList.isEmpty() && (gattStore==null || gattStore.services.isEmpty()) )){
                            // The check only applies when no read channel is set, so a user who
                            // picked a read item manually can confirm even before any services are
                            // known.
                            Toast.makeText(context, "GATT列表为空！请稍等或重连 ...", Toast.LENGTH_SHORT).show()
                            return@Button
                        }

                        // 如果未选择协议与读通道，先分析协议
                        if(!isSelected &&  !isReadGatt ){
                            // Detection is skipped when either a protocol or a read channel is
                            // already set, so a manual choice is not overwritten by pressing the
                            // button.
                            updateProtocolTest()
                        }

                        // 分析协议 --------------------------------
                        val (isSelectedAfter,isReadGattAfter) = isSelect()

                        if(!isSelectedAfter &&  !isReadGattAfter ){// 如果都没开启则报错提示
                            // The second attempt may update the selections for the next press, but
                            // this press still ends after the toast.
                            updateProtocolTest() // 再次尝试
                            Toast.makeText(context, "尚未识别到设备预设值请手动设置", Toast.LENGTH_SHORT).show()
                            return@Button
                        }
                        // -------- 回调 ---------------------------------------------------
                        val strings = SubRs485Sniff.strings!!

                        val readGatt = strings.selectedReadGattProtocol.value ?: return@Button
                        val writeGatt = strings.selectedWriteGattProtocol.value
                        val tagBoth = readGatt.tag.contains("notify") && readGatt.tag.contains("read") &&
                            (strings.isNotify.value || strings.isRead.value)
                        val isNotify = if (tagBoth) strings.isNotify.value else readGatt.tag.contains("notify")
                        val isRead = if (tagBoth) strings.isRead.value else readGatt.tag.contains("read")

                        val readGattService =  readGatt.serviceUUID
                        val readGattCharacteristic = readGatt.description
                        val writeGattService = writeGatt?.serviceUUID?: ""
                        val writeGattCharacteristic = writeGatt?.description?:""

                        BmsInfoMainConfig.device.setAsRs485Bms(
                            readServiceUUID = readGattService,
                            writeServiceUUID = (if (writeGatt!=null && writeGatt.id!=0 && writeGatt.id!=strings.notItem.id)  writeGattService else "")  ,
                            readSubUUID = readGattCharacteristic,
                            writeSubUUID = (if (writeGatt!=null && writeGatt.id!=0 && writeGatt.id!=strings.notItem.id)  writeGattCharacteristic else "")   ,
                            isUUIDReadFromNotify = isNotify,
                            isUUIDRead = isRead
                        )
                        val deviceSn = strings.deviceSN.value.ifEmpty {  deviceSN.value }.ifEmpty {
                            // This is the same fallback order used by updateProtocolTest, except
                            // that an all-empty result is passed on as an empty string.
                            BmsInfoMainConfig.device.bleName
                        }.ifEmpty {
                            BmsInfoMainConfig.device.deviceSN
                        }
                        BmsInfoMainConfig.openDeviceBmsWork(BmsInfoMainConfig.macAddress,deviceSn)
                    },
                    modifier = Modifier
                        .height(55.dp)
                        .fillMaxWidth(fraction = 0.8f)
                        .padding(top = 5.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors().copy(
                        containerColor = Color.Black,
                        contentColor = Color.White,
                        disabledContentColor = Color.White,
                        disabledContainerColor = ColorConfigPage.textTitleSecondly
                    )
                ) {
                    // The label is fixed. The button has no enabled condition, so every press goes
                    // through the checks in onClick.
                    Text("确认")
                }
            }
            // This adds fixed space below the button, on top of the navigation bar padding.
            Spacer(modifier = Modifier.height(30.dp))
        }
    }

    // 协议类型
    data class ProtocolType(
        val name:String,
        val description:String,
        val id: Int
    ){

    }

    /**
     * Draws a single row for a ProtocolType, with an optional arrow icon. The name and description
     * are placed at opposite ends of the same box.
     */
    @Composable
    fun rs485ProtocoTypeItem(
        modifier: Modifier? = null,
        selectedProtocol: ProtocolType ,
        isShowIcon: Boolean = true
    ) {
        // The colours are opaque black for the name and grey for the description, fixed regardless
        // of the app theme.
        val textColorTitle = Color(0xFF000000)
        val textColorDescription = Color(0xFF999999)


        // A non-null modifier replaces the default entirely, including its width, height and
        // padding, rather than being combined with it.
        Row(
            modifier = modifier ?: Modifier
                .fillMaxWidth()
                .height(65.dp)
                .padding(16.dp) ,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon box takes a tenth of the row width through its weight, and size limits it
            // to 20 dp.
            val iconSize = 20.dp  // 自定义大小
            if (isShowIcon){// 图标
                Box(
                    modifier = Modifier
                        .size(iconSize)
                        .weight(0.1f),
                    contentAlignment = Alignment.CenterStart
                ) {
                    Icon(
                        imageVector = Icons.Outlined.KeyboardArrowDown,
                        contentDescription = "Show All",
                    )
                }
            }

            // 文本
            Box(modifier = Modifier.weight(0.9f).fillMaxSize()) {
                // Both texts share one box, aligned start and end, and each is cut to one line
                // with an ellipsis when space runs out.
                Text(
                    text = selectedProtocol.name,
                    modifier = Modifier.align(alignment = Alignment.CenterStart),
                    color = textColorTitle,
                    fontSize = 11.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Text(
                    text = selectedProtocol.description,
                    modifier = Modifier.align(alignment = Alignment.CenterEnd),
                    color = textColorDescription,
                    fontSize = 11.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }


        }
    }


    @Composable
    fun ShowSubPageRs485Sniff() {

        // The state is created lazily on the first composition and kept in the object, so
        // returning to the page shows the earlier selections.
        if(strings == null){
            strings = SubRs485SniffStrings()
        }
        // A local copy is used so the lambdas below capture a non-null reference.
        val strings = strings!!
        val context =LocalContext.current


        // Holds the title, the explanation text, the three selection cards and the optional
        // switches, stacked in that order.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 10.dp, vertical = 10.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Center,
        ) {

            Text(
                text = "Hi 您的设备识别到非塔标协议，\n第一次连接需要您帮助手确认协议",
                color = ColorConfigPage.textTitle,
                style = MaterialTheme.typography.titleMedium.copy(
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
            )
            Spacer(modifier = Modifier.height(30.dp))
            
            """${Config.appName }可以连接市面上80%以上的塔塔系485协议蓝牙模块，
                |甚至你可以自己DIY一个串口转485的蓝牙模块，
                |在${Config.appName }上使用,因为这来自于公开资料
                |如果指定协议是商业级APP(且小程序版只读)，出于良性市场保护，数据只读
                |但如果您的设备尚未完成梯次回收【解绑】，
                |这意味这可能无法证明来源合法性
                |${Config.appName }将强制中断或只读""".trimMargin().split("\n").forEach {
                // The multi-line text is split on newlines after trimMargin. The line containing
                // "80%以上" is drawn in solid blue, the line containing "商业级APP" in a partly
                // transparent version of that blue, and every other line in grey.
                Text(text = it, color = if (it.contains("商业级APP")) Color(0x521D6298) else if (it.contains("80%以上")) Color(0xFF1D6298) else Color(0xFF999999) , style = MaterialTheme.typography.labelMedium, fontSize = 11.sp, overflow = TextOverflow.Ellipsis, maxLines = 2,)
            }
            Spacer(modifier = Modifier.height(25.dp))

            // Selecting a protocol here overrides the read and write channels with a preset. A
            // later rescan can replace them again through detection.
            AccordionElevatedCard.show(
                title = "协议类型",
                description = listOf("如果您不知道您的设备可打开的小程序类型请选择自动"),
                items = strings.listProtocol,
                selectedItem = strings.selectedProtocol,
                onSelected = {  // 选择协议后同步读写通道
                    strings.selectedProtocol.value = it
                    when(it.id){
                        // Setting both channels to null makes isSelect report them as unchosen,
                        // and the confirm button then returns without doing anything because
                        // readGatt is null.
                        0 -> {
                            // 未识别：清空读写通道
                            strings.selectedReadGattProtocol.value = null
                            strings.selectedWriteGattProtocol.value = null
                        }
                        // Ids 1 and 6 both map to the E1E0 preset for read and write, which
                        // matches the FFE1 searches used for those protocols in detection.
                        1,6->{  // 1 清风 && 6 KK
                            strings.selectedReadGattProtocol.value = strings.FFE1oE0Item
                            strings.selectedWriteGattProtocol.value = strings.FFE1oE0Item
                        }
                        // Id 2 uses the F1F0 preset, although detection for this protocol also
                        // accepts FFE0/FFE1 scanned entries.
                        2->{ // 2 HZMM
                            strings.selectedReadGattProtocol.value = strings.FFF1oF0Item
                            strings.selectedWriteGattProtocol.value = strings.FFF1oF0Item
                        }
                        // The preset is applied first. A unique scanned FFE0 match below replaces
                        // it for both channels.
                        5->{ // 5 一查协议
                            strings.selectedReadGattProtocol.value = strings.FFE1oE0Item
                            strings.selectedWriteGattProtocol.value = strings.FFE1oE0Item

                            // 加强自动识别到 目标协议绑定
                            val deviceSnTemp = deviceSN.value
                            // Regex(".{3,5}B0B3", RegexOption.IGNORE_CASE) 忽略大小写
                            val isTargetDevice = Regex(".{3,5}B0B3", RegexOption.IGNORE_CASE).containsMatchIn(deviceSnTemp)
                            // Only the object-level deviceSN is checked here, not strings.deviceSN
                            // or the stored names that detection also considers.
                            if(isTargetDevice){
                                val results = strings.allGattProtocolList.filter { it ->
                                    it.isWrite && it.tag.contains("notify") && it.name.uppercase().contains("FFE0")
                                }
                                // This follows the same single-match rule as detection, so with
                                // zero or several FFE0 candidates the E1E0 preset stays selected.
                                if(results.size ==1){
                                    strings.selectedWriteGattProtocol.value = results[0]
                                    strings.selectedReadGattProtocol.value = results[0]
                                    // 选中协议
                                    strings.selectedProtocol.value = strings.listProtocol.firstOrNull { it.id == 5 }
                                }
                            }

                        }
                    }

                },

                ) {
            }

            Spacer(modifier = Modifier.height(25.dp))
            // Items are filtered again from allGattProtocolList on each composition, so a rescan
            // updates the choices automatically. Whether a preset appears depends on its isWrite
            // value.
            AccordionElevatedCard.show(
                title = "写通道gatt UUID(write)",
                description = listOf("如果您不知道设备的读通道请选择自动(允许读写同通道)"),
                items = strings.allGattProtocolList.filter { it.isWrite },
                selectedItem = strings.selectedWriteGattProtocol,

                )
            Spacer(modifier = Modifier.height(25.dp))
            // An item appears if it is tagged read or notify. autoItem carries both tags and is
            // listed, while notItem is tagged only "write" and never appears here.
            AccordionElevatedCard.show(
                title = "读通道GATT UUID(read)",
                description = listOf("如果您不知道设备的读通道请选择自动(允许读写同通道)"),
                items = strings.allGattProtocolList.filter { it.tag.contains("read")|| it.tag.contains("notify") },
                selectedItem = strings.selectedReadGattProtocol,

                )

            // --- 也可以只选择notify ...
            val selectedReadItemState = strings.selectedReadGattProtocol.value

            // When no read item is selected, both flags are false and the else branch runs.
            val isRead = selectedReadItemState?.tag?.contains("read") ?: false
            val isNotify = selectedReadItemState?.tag?.contains("notify") ?: false
            // The two switches only appear when the read item supports both read and notify. These
            // are the same cases in which the confirm button uses the switch values instead of the
            // tags.
            if (isRead && isNotify){
                Spacer(modifier = Modifier.height(10.dp))
                // The switch is bound to strings.isRead and also writes the device's basedRs485
                // flag directly, so the change takes effect before the confirm button is pressed.
                DescriptiveSwitchItem(
                    null,
                    switch = DescriptiveSwitchItem(
                        key = "--",
                        title = "数据量流回传从读取(read)",
                        description = "数据量流从此订阅服务的只读请求回传",
                        isSelected = strings.isRead,
                        iconID = R.drawable.ic_mac
                    ) {isChanged, item ->
                        BmsInfoMainConfig.device.basedRs485.isUUIDRead = isChanged
                        XLog.i("ShowSubPageRs485Sniff  user isUUIDRead ($isChanged) ")
                    }
                )
                Spacer(modifier = Modifier.height(10.dp))
                // This mirrors the read switch but for notify, bound to strings.isNotify, and is
                // also used by the confirm button's tagBoth rule.
                DescriptiveSwitchItem(
                    null,
                    switch = DescriptiveSwitchItem(
                        key = "--",
                        title = "数据量流回传从订阅通知(Notify)",
                        description = "数据量流从此订阅服务回传",
                        isSelected = strings.isNotify,
                        iconID = R.drawable.ic_mac
                    ) { isChanged, item ->
                        BmsInfoMainConfig.device.basedRs485.isUUIDReadFromNotify = isChanged
                        XLog.i("ShowSubPageRs485Sniff  user isUUIDReadFromNotify ($isChanged) ")
                    }
                )


            }else{// 回归自动操作
                // These run on every composition while the read item lacks one of the two tags, so
                // the device flags keep following the item's tags until a dual-capable item is
                // chosen.
                BmsInfoMainConfig.device.basedRs485.isUUIDRead = isRead
                BmsInfoMainConfig.device.basedRs485.isUUIDReadFromNotify = isNotify
                XLog.i("ShowSubPageRs485Sniff  auto isUUIDRead ($isRead)  isUUIDReadFromNotify ($isNotify) ")
            }







            // -----------------------------------------------------------------------------------
        }


        // 初始状态设置
        DisposableEffect(key1 = Unit) {
            // The effect has key Unit, so this block runs once each time the page enters
            // composition and not on every recomposition.
            val macAddress = BmsInfoMainConfig.macAddress
            XLog.i("ShowSubPageRs485Sniff:::-> ${macMask(macAddress)}")

            // 没有本地 GATT 记录时打开蓝牙探测
            if(rs485Device == null){
                val gattStore = BmsInfoMainConfig.device.gattStore
                // A probe is started only when there is no stored GATT record or the record is
                // empty. A page with stored data skips the Bluetooth probe.
                if (gattStore == null || !gattStore.isNotEmpty()){
                    rs485Device = Rs485DeviceProbeBluetoothUtil(
                        BmsInfoMainConfig.macAddress,
                    )
                    XLog.i("ShowSubPageRs485Sniff::OPEN_BT::-> ${macMask(macAddress)}")
                }
            }



            // The store is read again because the earlier read lives only inside the rs485Device
            // check.
            val gattStore =  BmsInfoMainConfig.device.gattStore

            // This fills the list from the stored record and runs detection.
            if(gattStore!=null && gattStore.isNotEmpty()){
                updateGattList(gattStore)
            }
            // This runs after the stored-record rebuild, and because each rebuild resets the list,
            // a non-empty snapshot replaces the list built from the store.
            if(gattSnapshot.isNotEmpty()){
                XLog.i("gattSnapshot isNotEmpty update updateGattList")
                updateGattList(gattSnapshot)
            }

            // The local strings is non-null here, so this follows the strings.deviceSN, then
            // object deviceSN, order for logging only.
            val deviceSn = strings?.deviceSN?.value?.ifEmpty {  deviceSN.value } ?: deviceSN.value
            XLog.i("ShowSubPageRs485Sniff  [%s] BT -> %s",BmsInfoMainConfig.macAddressMask(),deviceSn)

            // Nothing is released when the page leaves composition, so rs485Device and the shared
            // state stay as they are.
            onDispose {
            }
        }
    }
}
