/*
 * Builds the positioning sub-page of the bmsInfo screen: a detail card for the selected location
 * record, a scrollable history list, and the reverse-geocoding that gives a record its name. Both
 * composables read the shared selection in BmsInfoMainConfig.positioningHistorySelected. Both also
 * write strings.enabledScrollState, the flag that decides whether the history list is laid out.
 * Reverse geocoding converts a WGS84 point to GCJ02 on the record itself, tries the local lookup
 * Config.getExtractLocationName, and otherwise calls reverseGeocode, then writes the name and
 * address to the record and to bPowerDbHelper.locationEvent. After a record is changed in place,
 * the selection is set to null and back so that observers see a new value.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo.positioning

import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.hjq.toast.Toaster
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.Config
import com.cytador.kkbms.assistant.R
import com.cytador.kkbms.assistant.DeviceDatabase.t_LocationEvent
import com.cytador.kkbms.assistant.DeviceDatabase.t_LocationMatchItem
import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.bPowerDbHelper
import com.cytador.kkbms.assistant.ui.updateIfChanged
import com.cytador.kkbms.assistant.ui.bmsInfo.BmsInfoStrings
import com.cytador.kkbms.assistant.ui.config.element.MarkupDescription
import com.cytador.kkbms.assistant.ui.config.element.SingleTitle
import com.cytador.kkbms.assistant.ui.theme.ColorConfigPage
import com.cytador.kkbms.assistant.util.FormatElapsed
import com.cytador.kkbms.assistant.util.Location.wgs84ToGcj02

import unnamed.reverseGeocode

/**
 * Holds no state of its own. Everything it reads or changes lives in BmsInfoMainConfig, bConfig or
 * the passed BmsInfoStrings, so every caller shares that state.
 */
object ShowPositioningSubPageElement {


    //设置地点名称并刷新视图
    fun utiCoordinateReverseSetName(
        strings: BmsInfoStrings,
        theData: t_LocationEvent,
        nameMach: t_LocationMatchItem,
        msg:String = "逆地址请求成功"
    ) {
        // batchId and type together pick the stored row that the update below rewrites.
        val timeStamp = theData.batchId
        theData.name = nameMach.name
        theData.address = nameMach.address
        // theData is usually the very object already selected. Assigning it again would compare
        // equal under mutableStateOf's default structural policy and notify no one, so the null in
        // between forces readers to recompose.
        BmsInfoMainConfig.positioningHistorySelected.value = null
        BmsInfoMainConfig.positioningHistorySelected.value = theData

        // Stores the name and address that were just copied from the match item, so the database
        // row and the in-memory record agree.
        bPowerDbHelper.locationEvent.updateName(timeStamp,theData.type, theData.name,theData.address)
        // msg defaults to the generic success text; the cache path in coordinateReverse passes its
        // own local-success text.
        Toaster.show(msg)

    }

    /**
     * 逆地址请求核心方法
     * @param strings 字符串资源
     * @param theData 坐标数据
     * @param useCache 是否先查询本地缓存，默认true；false时直接查询后端
     * @param okCallBack 可选的回调，成功时传入更新后的数据，失败时传入null；启用缓存且未命中时会先以原数据调用一次
     */
    fun coordinateReverse(
        strings: BmsInfoStrings,
        theData: t_LocationEvent,
        useCache: Boolean = true,
        okCallBack: ((t_LocationEvent?) -> Unit)? = null
    ) {
        // Captured before the asynchronous request, so the database update inside the callback
        // still targets this record.
        val timeStamp = theData.batchId
        var longitude = theData.longitude
        var latitude = theData.latitude
        // Only "WGS84" is converted. Afterwards coordType is "GCJ02", so calling again on the same
        // record does not shift the point a second time.
        if (theData.coordType == "WGS84") {
            // wgs84ToGcj02 takes latitude first and returns (latitude, longitude), which is why
            // second goes to longitude and first goes to latitude.
            val converted = wgs84ToGcj02(latitude, longitude)
            longitude = converted.second
            latitude = converted.first
            // The record is changed in memory here, so the caller's object holds GCJ02 coordinates
            // whatever the lookup outcome.
            theData.coordType = "GCJ02"
            theData.longitude = longitude
            theData.latitude = latitude
        }

        if (useCache) {
            // The local lookup takes longitude first; null means a miss.
            val cacheFetch = Config.getExtractLocationName(longitude, latitude)
            if (cacheFetch != null) {
                //命中本地缓存，直接使用缓存中的地点
                utiCoordinateReverseSetName(strings, theData, cacheFetch,"本地逆地址请求成功")
                // On a cache hit the callback runs exactly once, with the updated record, and no
                // network request is made.
                okCallBack?.invoke(theData)
                return
            }
            //如果开启读取缓存并且没有命中则执行回调 提前为外面设置好状态
            okCallBack?.invoke(theData)
        }
        // Reached on a cache miss or when useCache is false. With the cache on, a miss therefore
        // makes the callback run twice: first with the still-unnamed record, then with the updated
        // record or null. With useCache false it runs only once, from here.
        reverseGeocode(longitude, latitude) { rough, matchResult, err ->
            if(rough==null){
                // A null rough result marks a failed request: err goes into the toast, the
                // callback gets null, and the record's name and address stay as they were.
                Toaster.show("逆地址请求失败 因为 $err ")
                okCallBack?.invoke(null)
                return@reverseGeocode
            }
            // matchResult splits into a short place name and a detailed address; only the address
            // is required to go on.
            val (easyLocation,detailAddress) = matchResult
            // The request succeeded but gave no address, so this is treated as a failure too and
            // the callback gets null.
            if(detailAddress==null){
                Toaster.show("服务器返回的地址为空")
                okCallBack?.invoke(null)
                return@reverseGeocode
            }
            // Example: easyLocation null with an address present gives name "未知地点" and that
            // address, and both are then saved.
            theData.address = detailAddress
            theData.name = easyLocation?:"未知地点"

            // Unlike the cache path, this path does not reset positioningHistorySelected; the
            // single-argument coordinateReverse does that in its callback.
            bPowerDbHelper.locationEvent.updateName(timeStamp, theData.type, theData.name ,theData.address)
            okCallBack?.invoke(theData)
            Toaster.show("云端逆地理成功！")
        }
    }


    /**
     * 实际调用的入口,让调用端方便调用
     */
    fun coordinateReverse(strings: BmsInfoStrings, useCache: Boolean=true) {
        // Works on the current selection; with nothing selected it does nothing.
        val value = BmsInfoMainConfig.positioningHistorySelected.value ?: return
        // Null results, that is failures, are ignored, so the selection stays as it is.
        coordinateReverse(strings, value, useCache) { solution ->
            solution?.let {
                // If the selection was cleared while the request ran, this puts the record back.
                // The two assignments below then leave solution selected in every case.
                if(BmsInfoMainConfig.positioningHistorySelected.value==null) {
                    BmsInfoMainConfig.positioningHistorySelected.value = solution
                }
                // The null-then-value pair makes observers re-read a record that was changed in
                // place, as in utiCoordinateReverseSetName.
                BmsInfoMainConfig.positioningHistorySelected.value  = null
                BmsInfoMainConfig.positioningHistorySelected.value  = solution
                // The selection is solution itself at this point, so these two lines assign the
                // record its own name and address.
                BmsInfoMainConfig.positioningHistorySelected.value!!.name = solution.name
                BmsInfoMainConfig.positioningHistorySelected.value!!.address = solution.address
            }
        }
    }

    /****
     * 当前选中定位的详情卡片
     * **/
    @Composable
    fun realLocationCard(strings: BmsInfoStrings? = null) {
        // strings defaults to null so the card can be called without arguments; null draws
        // nothing.
        if (strings == null) return
        // The card needs a selected record and at least one non-empty history source. This check
        // is also what the !! reads of the selection further down rely on within this composition.
        if ((strings.positioningHistoryList.isNotEmpty() || BmsInfoMainConfig.lastLocationHistory.isNotEmpty()) && BmsInfoMainConfig.positioningHistorySelected.value != null) {
            // Marks the card as shown. showHistoryControl lays out its list only while this flag
            // is not true.
            strings.enabledScrollState?.updateIfChanged(true)

            // Shared colour for both horizontal dividers in the card.
            val colors = Color(0xFFEDEDED)
            //导航弹窗
            val expandedNavigationPick = remember { mutableStateOf(false) }
            // Both dialogs are always composed and take their visibility from their flags. This
            // one is opened by the round icon and by the bottom navigation button.
            ShowNavigationDialog(strings, expandedNavigationPick)
            //设置弹窗
            val expandedNavigationMode = remember { mutableStateOf(false) }
            // This one is opened by tapping the default navigation mode label further down.
            ShowNavigationDialog(strings, expandedNavigationMode, selectedID = "")

            //是否显示帮助文档
            val showHelperDocument = remember { mutableStateOf(bConfig.position.isShowHelpDocument) }

            Column(
                modifier = Modifier
                    .fillMaxWidth(0.85f)
                    .padding(15.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {

                val interval = Modifier.padding(start = 10.dp)
                Spacer(Modifier.height(10.dp))
                // Header row: the two times take the weighted left column, and the delete button
                // keeps its own size on the right.
                Row(
                    modifier = Modifier.fillMaxWidth(), // 确保Row填满父级宽度
                    horizontalArrangement =  Arrangement.Start, // 在Row内部的主轴方向（水平）分布
                    verticalAlignment = Alignment.Top    // 在Row内部的交叉轴方向（垂直）对齐
                ) {
                    Column(
                        modifier = Modifier
                            .weight(0.6f)
                            .fillMaxWidth(1f),
                        Arrangement.Top,
                        Alignment.Start
                    ) {
                        // Absolute time of the record; the line below shows the same time as
                        // elapsed time.
                        val date = FormatElapsed.formatTimestamp(BmsInfoMainConfig.positioningHistorySelected.value!!.time)

                            Text(
                                text = date,
                                modifier = interval,
                                color = ColorConfigPage.textTitleSecondly,
                                style = MaterialTheme.typography.labelMedium.copy(
                                    fontSize = 10.sp // 小号字体
                                )
                            )

                        val dateAgo = FormatElapsed.formatElapsedTimeMs(BmsInfoMainConfig.positioningHistorySelected.value!!.time)

                        Text(
                            text = dateAgo,
                            modifier = interval,
                            color = ColorConfigPage.textTitle,
                            style = MaterialTheme.typography.titleMedium.copy(
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold // 设置为加粗
                            )
                        )

                    }

                        Box(modifier = Modifier.wrapContentSize(Alignment.CenterEnd), contentAlignment = Alignment.TopStart) {
                            Button(
                                onClick = {
                                    val thatNode = BmsInfoMainConfig.positioningHistorySelected.value
                                    if (thatNode != null) {
                                        // Reads the selection at click time rather than
                                        // composition time, so the record deleted is the one
                                        // selected when tapped.
                                        strings.removePositioningHistoryItem(thatNode)
                                    }
                                },
                                modifier = Modifier.height(33.dp), shape = RoundedCornerShape(8.dp),
                                colors = ButtonDefaults.buttonColors().copy(
                                    containerColor = Color(0xFFEFEFEF), // 正常状态下的背景颜色
                                    contentColor = Color(0xFF8F8F8F), // 正常状态下的文本颜色
                                    disabledContainerColor = ColorConfigPage.textTitleSecondly, // 禁用状态下的背景颜色
                                    disabledContentColor = Color.White // 禁用状态下的文本颜色
                                ),

                            ) {
                                Text(
                                    text = "删除定位",
                                    color = Color(0xFF6BBF4F),
                                    fontSize = 12.sp,
                                )

                        }
                    }

                }





                //提示
                Spacer(Modifier.height(5.dp))
                // The hint appears only while userSelectedPositioningHistoryID is set.
                if(strings.userSelectedPositioningHistoryID.value!=null) {
                    // The reverse-geocode tag is offered only when bConfig._debug.isDebug is on.
                    val descr = if(bConfig._debug.isDebug){
                        "🏷️您正在查看您选中的定位 {{取消选中}}      {{逆地理}}"
                    }else{
                        "🏷️您正在查看您选中的定位 {{取消选中}} "
                    }
                    MarkupDescription(descr,
                        tagCallBack = mapOf("取消选中" to {
                            // Clearing the ID hides this hint. The selection falls back to the
                            // first entry of lastLocationHistory, or to null when that list is
                            // empty, which hides the whole card on the next composition.
                            strings.userSelectedPositioningHistoryID.value = null
                            //回到最新的一条定位
                            BmsInfoMainConfig.positioningHistorySelected.value = BmsInfoMainConfig.lastLocationHistory.firstOrNull()
                        }, "逆地理" to {
                            // useCache false skips the local lookup, so this always asks
                            // reverseGeocode and can replace a name that came from the cache.
                            coordinateReverse(strings, false)
                        })
                    )
                }
                Spacer(Modifier.height(5.dp))
                HorizontalDivider(thickness = 1.dp, color = colors)
                Spacer(Modifier.height(25.dp))


                Row(
                    modifier = Modifier.fillMaxWidth(), // 确保Row填满父级宽度
                    horizontalArrangement =  Arrangement.Start, // 在Row内部的主轴方向（水平）分布
                    verticalAlignment = Alignment.Top    // 在Row内部的交叉轴方向（垂直）对齐
                ) {
                    Column(
                        modifier = Modifier
                            .weight(0.6f)
                            .fillMaxWidth(1f),
                        Arrangement.Top,
                        Alignment.Start
                    ) {
                        // The title uses the record's name field; an empty name shows the
                        // unknown-place label.
                        val addr = BmsInfoMainConfig.positioningHistorySelected.value!!.name

                        // The address, or with none an offer to reverse-geocode it again.
                        SingleTitle(
                            title = if(addr.isEmpty())"未知地点" else addr,
                            description = { RealLocationAddressContent(strings)() }
                        )
                    }
                    Box(modifier = Modifier.wrapContentSize(Alignment.CenterEnd), contentAlignment = Alignment.TopStart) {

                            // A 30dp surface clipped with a 200dp corner radius renders as a
                            // circle.
                            Surface(
                                modifier = Modifier
                                    .size(30.dp)
                                    .clip(RoundedCornerShape(200.dp))
                                    .clickable {
                                        // Opens the same pick dialog as the bottom navigation
                                        // button.
                                        expandedNavigationPick.updateIfChanged(true)
                                    },
                                color = ColorConfigPage.textFocus
                            ) {
                                Row(
                                    modifier = Modifier.padding(0.dp, 0.dp, 1.dp, 1.dp),
                                    verticalAlignment =  Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.Center
                                ) {
                                    Icon(
                                        painter = painterResource(id = R.drawable.navigation_24px),
                                        contentDescription = "查看Map",
                                        modifier = Modifier.size(20.dp),
                                        tint = Color.White
                                    )
                                }
                            }
                    }
                }

                Spacer(Modifier.height(20.dp))
                Surface(
                    color = Color.White, // 设置背景颜色
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(20.dp)),
                ) {
                    //定位信息
                    Column(modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 0.dp, vertical = 0.dp)) {
                        // The selected record's detail fields are drawn by PositioningInfo from
                        // strings.
                        PositioningInfo.showEHistoryItemInfoData(strings)
                    }
                }


                Spacer(Modifier.height(10.dp))
                HorizontalDivider(thickness = 1.dp, color = colors)
                // showHelperDocument is read from bConfig only when first remembered; "收起" below
                // changes just this state.
                if(showHelperDocument.value) {
                    Text(
                        text = "以下情况是实时的定位数据：",
                        modifier = interval,
                        color = ColorConfigPage.textTitleSecondly,
                        style = MaterialTheme.typography.titleMedium.copy(
                            fontSize = 12.sp, // 小号字体
                            fontWeight = FontWeight.Bold // 设置为加粗
                        )
                    )
                    listOf(
                        "1. 您正在使用KK保护板(云互联版) / KK云互联模块 / KK定位",
                        "2. 正确配置了${Config.appName}定位推送WebHook域名此数据将来自定位模块",
                        "3. 您刚离开电池的范围，并且${Config.appName}后台正确运行获取定位正常",
                        "4. 您的电池支持蓝牙推送定位,且在蓝牙范围内",
                    ).forEach {
                        Text(
                            text = it,
                            modifier = interval,
                            color = ColorConfigPage.textTitleSecondly,
                            style = MaterialTheme.typography.labelMedium.copy(
                                fontSize = 10.sp // 小号字体
                            )
                        )
                    }
                    //折叠帮助文档
                    SingleTitle(
                        title = null,
                        description = {
                            Text(
                                text = "收起",
                                color = ColorConfigPage.textFocus,
                                fontSize = 10.sp,
                                modifier = Modifier.clickable {
                                    // Collapsing switches this card to the 30dp spacer branch.
                                    showHelperDocument.value = false
                                }
                            )
                        }
                    )
                    // Receives the same state, so it can also affect whether the help text stays
                    // open.
                    RealLocationHelpAcknowledge(showHelperDocument)()
                    Spacer(Modifier.height(8.dp))

                    Text(
                        text = "❔您可以在设置/关于/定位中关闭此功能，如果您关闭了高德SDK/腾讯SDK可能会导致导航方式/名称 不全",
                        modifier = interval,
                        color = ColorConfigPage.textTitleSecondly.copy(alpha = 0.5f),
                        style = MaterialTheme.typography.labelMedium.copy(
                            fontSize = 8.sp // 小号字体
                        )
                    )
                    Spacer(Modifier.height(8.dp))
                }else{
                    // Keeps the vertical gap before the navigation controls when the help text is
                    // collapsed.
                    Spacer(Modifier.height(30.dp))
                }


                // The mode label appears only when a default navigation mode is set.
                if(bConfig.defaultNavigationMode.isNotEmpty()) {
                    // A stored "高德地图" is rewritten in bConfig to "高德机动车" during composition, so
                    // the label and every later read see the new value.
                    if(bConfig.defaultNavigationMode=="高德地图"){
                        bConfig.defaultNavigationMode="高德机动车"
                    }
                    Spacer(Modifier.height(8.dp))
                    SingleTitle(
                        title = null,
                        description = {
                            Text(
                                text = bConfig.defaultNavigationMode,
                                color = ColorConfigPage.textFocus,
                                fontSize = 12.sp,
                                modifier = Modifier.clickable {
                                    // Opens the second dialog, which is driven by
                                    // expandedNavigationMode.
                                    expandedNavigationMode.value = true
                                }
                            )
                        }
                    )
                    Spacer(Modifier.height(8.dp))
                }

                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.Center, // 设置子项的对齐方式
                ) {
                    // Opens the navigation pick dialog, like the round icon above.
                    Button(
                        modifier = Modifier
                            .height(45.dp)
                            .fillMaxWidth(0.8f)
                            .padding(top = 5.dp), shape = RoundedCornerShape(12.dp),
                        onClick = {
                            expandedNavigationPick.updateIfChanged(true)
                        },
                        colors = ButtonDefaults.buttonColors().copy(
                            containerColor = Color.Black, // 正常状态下的背景颜色
                            contentColor = Color.White, // 正常状态下的文本颜色
                            disabledContainerColor = ColorConfigPage.textTitleSecondly, // 禁用状态下的背景颜色
                            disabledContentColor = Color.White // 禁用状态下的文本颜色
                        ),

                        ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment =  Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Center
                        ) {
                            Icon(
                                painter = painterResource(id = R.drawable.navigation_24px),
                                contentDescription = "View Map",
                                modifier = Modifier.size(20.dp).padding(end=3.dp),
                                tint = Color.White
                            )
                            Text(
                                text = "开启导航",
                                color = Color.White,
                                fontSize = 16.sp
                            )
                        }
                    }

                    Spacer(Modifier.height(8.dp))
                }

            }



        }
    }

    /**
     * Draws the history header and list. At each composition it first sets enabledScrollState to
     * false and lays out the LazyColumn only while that flag is not true. realLocationCard sets
     * the flag to true whenever it draws, so whichever of the two writes last decides whether the
     * list appears.
     */
    @Composable
    fun showHistoryControl(strings: BmsInfoStrings, listState: LazyListState) {
        strings.enabledScrollState.updateIfChanged(false)
        Column(
            Modifier.fillMaxWidth(1f),
            verticalArrangement =  Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Edit mode, which a long press on an entry turns on, replaces the retention text with
            // the all-selected label and the edit-mode hint.
            if(strings.selectRemoveAllPositioning.value){
                SingleTitle("定位历史", {
                    Text(
                        text = "已选择全部定位",
                        color = ColorConfigPage.textTitleSecondly,
                        fontSize = 10.sp
                    )
                })
                HistoryEditModeHint(strings)()
            }else {

                // Shows stored count over the configured limit. For example, 12 and 50 read
                // "保留历史记录12/50条".
                SingleTitle("定位历史", "保留历史记录${BmsInfoMainConfig.device.locationHistoryCount}/${bConfig.position.maxHistoryLength}条，超出部分自动清空")
            }
            Spacer(Modifier.height(15.dp))
        if(strings.enabledScrollState.value!=true) {
            // The weight lets the list take the remaining height of the column, and the
            // caller-owned listState keeps the scroll position between recompositions.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .weight(1.3f),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(5.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {

                // Items come from lastLocationHistory, not strings.positioningHistoryList. Unnamed
                // points show the unknown-place label with their elapsed time.
                // A tap selects the entry, a long press enters edit mode, where each entry has its
                // delete button.
                itemsIndexed(BmsInfoMainConfig.lastLocationHistory) { _, item ->
                    Row(
                        Modifier.fillMaxWidth().combinedClickable(onLongClick = SelectRemoveAllOn(strings), onClick = PositioningHistorySelect(strings, item)),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The 36dp box gives every row the same icon slot whatever
                        // PositioningHistorySocIcon draws.
                        Box(Modifier.size(36.dp)) { PositioningHistorySocIcon(item)() }
                        // Keyed by the entry: SingleTitle keeps its first texts, and after a delete
                        // the next entry takes this row over.
                        Column(Modifier.weight(1f).padding(start = 10.dp)) { key(item) {
                            SingleTitle(
                                if (item.name.isEmpty()) "未知地点" else item.name,
                                FormatElapsed.formatElapsedTimeMs(item.time)
                            )
                        } }
                        // The per-entry delete button exists only in edit mode and removes just
                        // this item through PositioningHistoryRemove.
                        if (strings.selectRemoveAllPositioning.value) Button(PositioningHistoryRemove(strings, item), colors = ButtonDefaults.buttonColors(containerColor = Color.Red), content = deleteRecordButtonText)
                    }
                }
                }
            }
        }
    }

}
