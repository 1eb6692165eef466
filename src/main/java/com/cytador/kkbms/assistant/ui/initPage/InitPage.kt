/*
 * Builds the first-run setup screen in Jetpack Compose. On it the user grants location, Bluetooth
 * and notification permissions, enters or pastes a registration code, accepts the user agreement,
 * and then either submits the code or starts a trial. Screen state lives in MutableState fields of
 * the singleton object. The composables and the plain action functions (submitAuthStatusConfirm,
 * trialApplicationOnly, getMachineLicenseInfoA) therefore read and write the same values, and any
 * write recomposes whatever reads it. initHomePage is the entry point: it draws the action bar and
 * a scrolling pageItemForUI, and its DisposableEffect re-checks the stored code and starts the
 * license fetch. Results are saved in bConfig and shown through toasts, or by raising
 * isShowReAppDialog, whose confirm button restarts the app.
 */
package com.cytador.kkbms.assistant.ui.initPage

import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import com.hjq.permissions.XXPermissions
import com.hjq.toast.Toaster
import com.cytador.kkbms.assistant.R
import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.ipcChannel.IpcMain
import com.cytador.kkbms.assistant.ipcChannel.LiveEvent
import com.cytador.kkbms.assistant.ui.Dialog.ShowReAppDialog
import com.cytador.kkbms.assistant.ui.config.element.SingleInput
import com.cytador.kkbms.assistant.ui.theme.ColorConfigPage
import com.cytador.kkbms.assistant.ui.theme.colorBatteryStatusTableIconTitle
import com.cytador.kkbms.assistant.ui.theme.colorSoh
import com.cytador.kkbms.assistant.ui.theme.colorTextPrimary
import com.cytador.kkbms.assistant.ui.theme.colorTextPrimaryVariant
import com.cytador.kkbms.assistant.ui.updateIfChanged
import com.cytador.kkbms.assistant.ui.updateIfChangedRemote
import com.cytador.kkbms.assistant.ui.isRegistrationCodeFormat
import com.cytador.kkbms.assistant.ui.ConvertPxToDp
import com.cytador.kkbms.assistant.util.FormatElapsed
import com.cytador.kkbms.assistant.util.Shake
import com.cytador.kkbms.assistant.util.TimeUtil
import com.cytador.kkbms.assistant.util.decodeBase64

import org.example.KKKeyUtils
import org.example.GetNetOnlineKKKEY
import org.example.TypeNetKKey
import org.example.UserMachineItemEx
import org.example.getMachineLicenseInfo
import org.example.isInternetReachable
import org.example.isRegistrationEffective

/**
 * State is held in an object rather than in remember, so these values last for the whole process
 * and survive leaving and re-entering the composition. The typed code, the agreement tick and the
 * fetched machine info stay as they were unless code below overwrites them. Only the per-card
 * selection states created with remember inside the composables are reset when the page leaves the
 * composition.
 */
object InitPage {
    //region 用户协议
    /*** 用户协议 */
    val isShowAgreement: MutableState<Boolean> = mutableStateOf(false)

    /*** 用户是否勾选用户协议 (as saved: unticked until the user agrees) */
    val isSelectAgreement: MutableState<Boolean> = mutableStateOf(bConfig.userAgreedAgreement)
    //endregion

    //region 注册码
    val inputRegistrationCodeLock = mutableStateOf(true)
    val inputRegistrationCodePassWord = mutableStateOf(true)
    /**
     * Starts from the saved bConfig.registrationCode. It is written by typing, by the paste link,
     * and by getMachineLicenseInfoA when the server returns a usable key. RegistrationFlagModule
     * parses it on every recomposition to show the validity text.
     */
    val inputRegistrationCode = mutableStateOf(bConfig.registrationCode)
    /**
     * Incremented each time getMachineLicenseInfoA adopts a key from the server, after the code
     * text itself has been updated.
     */
    val inputRegistrationCodeChangeCount: MutableState<Int> = mutableStateOf(0)

    /*** 是否是密码模式 */
    val isPassWordMode = mutableStateOf(false)

    /*** 用户信息 */
    val userMachineCloud = mutableStateOf<UserMachineItemEx?>(null)

    /*** 用户密码输入框 */
    val isShowUserPassInputBox = mutableStateOf(true)

    /**
     * Only used to seed the two button states below. Because it is false, both start disabled
     * until input or the agreement handlers enable them.
     */
    val isNext = mutableStateOf(false)


    //region 按钮
    val isSelectAgreementBasic = mutableStateOf(isNext.value)
    /**
     * Drives the enabled flag of the submit button. It becomes true only when the agreement is
     * ticked and the code is either exactly four digits or accepted by isRegistrationCodeFormat.
     * It is forced back to false whenever an input fails both checks or a submit is refused for a
     * missing agreement.
     */
    val submitButtonState = mutableStateOf(isNext.value)
    //endregion
    //endregion

    //region Dialog
    val isShowReAppDialog = mutableStateOf<Boolean>(false)

    /**
     * Counter changed by UI taps: +1 when a permission card is first tapped, +1 when the agreement
     * is ticked, +1 when the agreement link is opened, and -1 when the agreement is unticked.
     */
    val isShowReAppTrialVersion = mutableStateOf<Int>(0)

    /**
     * Toggled by the Help surface in RegistrationFlagModule(false). The matching Dialog is drawn
     * inside the permission row of pageItemForUI, and dismissing it or pressing its confirm button
     * sets this back to false.
     */
    val isShowHelp = mutableStateOf(false)

    /**
     * Pixel width of the last row laid out by either onGloballyPositioned callback. The value
     * starts at 0 before the first layout pass, so the cube size computed from it settles only on
     * the recomposition after the first measurement.
     */
    var containerWidth = mutableStateOf(0)
    //endregion


    /*** 注册码标志位 */
    @Composable
    fun RegistrationFlagModule(flagPage: Boolean = true) {
        // With flagPage true the module shows the parsed flag details and the cloud machine info.
        // With false, as pageItemForUI calls it, it shows the validity line plus the Help and
        // Purchase buttons. Both variants share the icon cubes on the left.
        pageItemTitle("注册码标志位", "帮助与激活码信息解析")
        Spacer(modifier = Modifier.height(20.dp))

        //region 附加
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Absolute.Center,
            modifier = Modifier
                .fillMaxSize()
                .fillMaxWidth(1f)
                .onGloballyPositioned { layoutCoordinates ->
                    containerWidth.value = layoutCoordinates.size.width
                },
        ) {
            // The list is rebuilt on every recomposition, but each remember keeps its selection
            // state across recompositions at that call position. Two of the three items are marked
            // hide, so only the tower cube is drawn.
            val listTable = listOf(
                PermissionCardItem(
                    id = "tower",
                    name = "塔系协议",
                    description = "",
                    isSelected = remember { mutableStateOf(true) },
                    isRequired = remember { mutableStateOf(false) },
                    iconId = R.drawable.ic_tieta,
                    hide = false
                ),
                PermissionCardItem(
                    id = "kk-bluetooth",
                    name = "KK模块",
                    description = "",
                    isSelected = remember { mutableStateOf(false) },
                    isRequired = remember { mutableStateOf(false) },
                    iconId = R.drawable.ic_tieta2,
                    hide = true
                ),
                PermissionCardItem(
                    id = "kk-bms",
                    name = "KK云联",
                    description = "",
                    isSelected = remember { mutableStateOf(false) },
                    isRequired = remember { mutableStateOf(false) },
                    iconId = R.drawable.ic_tieta3,
                    hide = true
                )
            )
            // Splits the measured row width into three columns minus a 16 dp gap. For example, if
            // ConvertPxToDp yields 360 for the measured width, each cube is 360 / 3 - 16 = 104 dp.
            // The same width also sets the height of the info column beside it.
            var cubeWidth = (ConvertPxToDp(containerWidth.value.toFloat()) / 3).dp - 16.dp
            listTable.forEach {
                if (it.hide) {
                    // Returning from the forEach lambda works like continue: hidden items get
                    // neither a cube nor the spacer that follows.
                    return@forEach
                }
                Box(
                    modifier = Modifier
                        .size(cubeWidth)
                ) {
                    val interactionSource = remember { MutableInteractionSource() }
                    // A click first clears every item and then flips the tapped one. Since that
                    // item was just cleared, it always ends up selected, so the cubes behave like
                    // radio buttons and tapping a selected cube does not deselect it.
                    Surface(
                        modifier = Modifier
                            .fillMaxSize()
                            .clickable(
                                interactionSource = interactionSource,
                                indication = null,
                                onClick = {
                                    listTable.forEach { item ->
                                        item.isSelected.value = false
                                    }
                                    it.isSelected.value = !it.isSelected.value
                                }
                            ),
                        shape = RoundedCornerShape(200.dp),
                        color = ColorConfigPage.cube,
                        border = BorderStroke(5.dp, ColorConfigPage.borderForCard)
                    ) {
                        // An iconId of 0 means no icon, so only the bordered circle is drawn.
                        if (it.iconId != 0) {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth(0.5f)
                                    .fillMaxHeight(0.5f),
                                contentAlignment = Alignment.Center
                            ) {
                                Image(
                                    modifier = Modifier.fillMaxSize(),
                                    painter = painterResource(it.iconId),
                                    contentDescription = null,
                                    contentScale = ContentScale.Fit
                                )
                            }
                        }
                    }

                    // The name label is pushed 25 dp below the cube's bottom edge, so it draws
                    // outside the square Box rather than over the icon.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .fillMaxHeight()
                            .offset(y = 25.dp),
                        contentAlignment = Alignment.BottomCenter
                    ) {
                        Text(
                            text = it.name,
                            color = ColorConfigPage.textTitle,
                            style = MaterialTheme.typography.titleMedium.copy(fontSize = 15.sp),
                        )
                    }

                    // Only the selected cube gets the check mark, placed in its bottom-end corner.
                    if (it.isSelected.value) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .fillMaxHeight(),
                            contentAlignment = Alignment.BottomEnd
                        ) {
                            Image(
                                modifier = Modifier
                                    .size(20.dp),
                                painter = painterResource(R.drawable.ic_check2),
                                contentDescription = null
                            )
                        }
                    }
                }

                // Data-class equality compares all fields, including the MutableState references.
                // With both later items hidden, tower is not last(), so a 20 dp spacer still
                // follows it before the info column.
                if (listTable.last() != it) {
                    Spacer(modifier = Modifier.width(20.dp))
                }
            }

            //region KK Key
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(if (flagPage) cubeWidth + 20.dp else cubeWidth + 10.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Parsed again on each recomposition from the current input, so the validity text
                // follows every keystroke. The string has the form "start - end  (flag)", where
                // the flag text comes from getIdentifierFlag on the key's identifier.
                var item = KKKeyUtils.parseKKKey(inputRegistrationCode.value)
                var cancell = KKKeyUtils.getIdentifierFlag(item.identifier)
                var validity = "${item.getStartSdfTime()} - ${item.getEndSdfTime()}  ($cancell)"

                // Compact variant used on the setup page: a labelled validity line, then two
                // equal-weight buttons that share the row width.
                if (!flagPage) {
                    Text(
                        text = decodeBase64("5r+A5rS756CB5pyJ5pWI5pyf77ya"),
                        color = ColorConfigPage.textTitleSecondly,
                        style = MaterialTheme.typography.titleMedium.copy(fontSize = 15.sp),
                    )
                    Text(
                        text = validity,
                        color = ColorConfigPage.secondaryReminderColor.copy(0.8f),
                        style = MaterialTheme.typography.labelMedium.copy(fontSize = 10.sp),
                    )
                    Text(
                        text = decodeBase64("5L2/55So5biu5Yqp77ya"),
                        color = ColorConfigPage.textTitleSecondly,
                        style = MaterialTheme.typography.titleMedium.copy(fontSize = 15.sp),
                    )

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        val interactionSource1 = remember { MutableInteractionSource() }
                        // Flips isShowHelp, so a second tap, or the dialog's own dismiss, hides
                        // the help again.
                        Surface(
                            modifier = Modifier
                                .weight(1F)
                                .height(44.dp)
                                .clickable(
                                    interactionSource = interactionSource1,
                                    indication = null,
                                    onClick = {
                                        isShowHelp.value = !isShowHelp.value
                                    }
                                ),
                            shape = RoundedCornerShape(6.dp),
                            color = ColorConfigPage.desalination
                        ) {
                            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                Text(
                                    text = "帮助",
                                    color = ColorConfigPage.textTitleSecondly,
                                    style = MaterialTheme.typography.labelMedium.copy(
                                        fontSize = 15.sp,
                                        fontWeight = FontWeight.Bold
                                    ),
                                )
                            }
                        }

                        val interactionSource2 = remember { MutableInteractionSource() }
                        // Passes the purchase link from bConfig to LiveEvent; nothing on this page
                        // waits for a result.
                        Surface(
                            modifier = Modifier
                                .weight(1F)
                                .height(44.dp)
                                .clickable(
                                    interactionSource = interactionSource2,
                                    indication = null,
                                    onClick = {
                                        LiveEvent.sendOpenUrl(bConfig.purchaseAddressUrl)
                                    }
                                ),
                            shape = RoundedCornerShape(6.dp),
                            color = ColorConfigPage.desalination
                        ) {
                            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                Text(
                                    text = "购买",
                                    color = ColorConfigPage.textTitleSecondly,
                                    style = MaterialTheme.typography.labelMedium.copy(
                                        fontSize = 15.sp,
                                        fontWeight = FontWeight.Bold
                                    ),
                                )
                            }
                        }
                    }
                }

                // Detailed variant: validity plus city, registration count, first activation time
                // and device count, all taken from the cloud record when one is present.
                if (flagPage) {
                    Text(
                        text = "标志位信息",
                        color = ColorConfigPage.textTitleSecondly,
                        style = MaterialTheme.typography.titleMedium.copy(fontSize = 15.sp),
                    )

                    Text(
                        text = validity,
                        color = ColorConfigPage.secondaryReminderColor.copy(0.8f),
                        style = MaterialTheme.typography.labelMedium.copy(fontSize = 10.sp),
                    )

                    // Runs during composition, but only while no cloud record is held. It first
                    // falls back to the cached bConfig.userMachine. A network fetch is started
                    // only when that cache is also null and Shake.isset returns false for this
                    // key. The write to userMachineCloud in the callback triggers a recomposition
                    // that renders the fetched values.
                    if (userMachineCloud.value == null) {
                        userMachineCloud.value = bConfig.userMachine
                        if (!Shake.isset("ib0aYJXeLzGx", 35500L)) {
                            if (bConfig.userMachine == null) {
                                // When s is non-null and no item came back, nothing is stored. In
                                // every other case the item is cached in bConfig with the current
                                // time and published to the screen.
                                getMachineLicenseInfo { item, s ->
                                    if (s != null && item == null) return@getMachineLicenseInfo
                                    bConfig.userMachine = item
                                    bConfig.userMachineDataLastGetTime = System.currentTimeMillis()
                                    userMachineCloud.value = item
                                }
                            }
                        }
                    }
                    val cloud = userMachineCloud.value
                    // Each field falls back when the cloud record or its value is missing: the
                    // saved province, then 1 device, then 0 registrations.
                    var city = cloud?.devicesInfo?.firstProvince ?: bConfig.province
                    // An empty province from either source is replaced by a placeholder label
                    // rather than shown blank.
                    if (city.isEmpty()) city = "当前城市"
                    var deviceCount = cloud?.devicesSize ?: 1
                    var registrationCount = cloud?.remoteRegCount ?: 0

                    // Preference order for the install time: the cloud deviceFirstTime unless it
                    // is the string "0", then the cloud createTime if it is non-empty, otherwise
                    // the locally recorded first install time formatted as yyyy-MM-dd HH:mm:ss.
                    var installTime = TimeUtil.fromatTime(bConfig.firstAppInstallTime, "yyyy-MM-dd HH:mm:ss")
                    if (cloud != null) {
                        if (cloud.deviceFirstTime != "0") {
                            installTime = cloud.deviceFirstTime
                        } else if (cloud.createTime.isNotEmpty()) {
                            installTime = cloud.createTime
                        }
                    }
                    // daysRemaining is compared as an unsigned value. A value of 4095 or more
                    // prints as Infinite, while 30 prints as 30.
                    listOf(
                        "有效期剩余 ${if (item.daysRemaining.toULong() >= 4095u) "Infinite" else item.daysRemaining}",
                        "激活城市:$city  注册次数:$registrationCount",
                        "首次激活时间: $installTime ",
                        "设备数量: $deviceCount"
                    ).forEach {
                        Text(
                            text = it,
                            color = ColorConfigPage.secondaryReminderColor.copy(0.8f),
                            style = MaterialTheme.typography.labelMedium.copy(fontSize = 10.sp),
                        )
                    }
                }
            }
            //endregion
        }
        //endregion

    }

    /*** 功能授权 */
    @Composable
    fun pageItemForUI() {
        // Lays out the whole setup body in order: the restart dialog, the compact key module, the
        // three permission cards, the code input with its paste link, the agreement row, and the
        // submit and trial buttons.
        val context = LocalContext.current
        val isShowReAppDialogItemType = remember { mutableStateOf(true) }
        // Shown whenever isShowReAppDialog is true; trialApplicationOnly, submitAuthStatusConfirm
        // and getMachineLicenseInfoA's callers raise that flag. Confirming asks IpcMain to restart
        // the app after 500 ms.
        ShowReAppDialog(
            isShowReAppDialog,
            isShowReAppDialogItemType,
            textDialog = remember {
                mutableStateListOf(
                    "您是第一次使用当前APP", "为尊重您的权利，我们拦截了部分初始化流程",
                    "现在需要关闭应用并重新打开,", "完成一些必要的流程"
                )
            },
            onConfirm = {
                IpcMain.appCommand.restartApp(500L)
            }
        )

        //region KK-key
        RegistrationFlagModule(false)
        // Vertical gap between the key module, whose labels overflow downward through the offset,
        // and the permissions title.
        Spacer(modifier = Modifier.height(51.dp))
        //endregion

        //region 基础权限授权
        pageItemTitle("基础权限授权", "[必选] 带有*是必须权限，单击卡片调用权限获取")
        Spacer(modifier = Modifier.height(20.dp))
        // Location card state: true when XXPermissions reports both listed location permissions
        // granted, or when the user has already tapped this card once
        // (bConfig.isUserInitAuthorizeGPS). The non-short-circuit or evaluates both sides. Despite
        // its name, isSelectedBluetooth backs the location card.
        val isSelectedBluetooth = remember { mutableStateOf(XXPermissions.isGranted(context, "android.permission.ACCESS_BACKGROUND_LOCATION", "android.permission.ACCESS_COARSE_LOCATION") or bConfig.isUserInitAuthorizeGPS) }
        val isRequiredBluetooth = remember { mutableStateOf(true) }
        // Bluetooth card state, built the same way: either all three Bluetooth permissions are
        // granted or bConfig.isUserInitBluetooth is already set. Despite its name,
        // isSelectedNotify backs the Bluetooth card.
        val isSelectedNotify = remember { mutableStateOf(XXPermissions.isGranted(context, "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_ADVERTISE", "android.permission.BLUETOOTH_SCAN") or bConfig.isUserInitBluetooth) }
        val isRequiredNotify = remember { mutableStateOf(true) }
        // Notification card state comes only from the current grant, with no saved fallback. It is
        // not marked required, so it shows no star.
        val isSelectedTrigger = remember { mutableStateOf(XXPermissions.isGranted(context, "android.permission.POST_NOTIFICATIONS")) }
        val isRequiredTrigger = remember { mutableStateOf(false) }
        // Rebuilt on every recomposition, but it wraps the remembered states above, so card
        // selections persist while the page stays composed.
        val listTable = listOf(
            PermissionCardItem(
                id = "positioning",
                name = "定位",
                description = "蓝牙扫描需要定位权限",
                isSelected = isSelectedBluetooth,
                isRequired = isRequiredBluetooth,
                iconId = R.drawable.ic_positioning
            ),
            PermissionCardItem(
                id = "bluetooth",
                name = "蓝牙",
                description = "与BMS通信的必要条件",
                isSelected = isSelectedNotify,
                isRequired = isRequiredNotify,
                iconId = R.drawable.ic_bluetooth3
            ),
            PermissionCardItem(
                id = "notify",
                name = "通知",
                description = "刷新更稳定 (纯净通知)",
                isSelected = isSelectedTrigger,
                isRequired = isRequiredTrigger,
                iconId = R.drawable.ic_notify
            )
        )
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Absolute.Center,
            modifier = Modifier
                .fillMaxSize()
                .fillMaxWidth(1f)
                .onGloballyPositioned { layoutCoordinates ->
                    containerWidth.value = layoutCoordinates.size.width
                },
        ) {
            // The help dialog is declared inside the row but opens as a separate window, so its
            // place here does not affect the card layout.
            if (isShowHelp.value) {
                Dialog(
                    onDismissRequest = { isShowHelp.value = false },
                    content = {
                        Surface(
                            shape = RoundedCornerShape(10.dp),
                            color = ColorConfigPage.desalination
                        ) {
                            Column(modifier = Modifier.padding(20.dp)) {
                                Text(text = "帮助")
                                Text(text = "请联系管理员获取授权密钥")
                                TextButton(
                                    onClick = {
                                        isShowHelp.value = false
                                    },
                                    content = { Text(text = "确认") }
                                )
                            }
                        }
                    }
                )
            }

            listTable.forEach {
                val interactionSource = remember { MutableInteractionSource() }
                // A tap only acts on an unselected card, so a card that is already granted or
                // already tapped ignores further taps. The card turns selected as soon as the
                // request is launched, whatever the user answers, because the request callbacks do
                // nothing with their results.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth(0.5f)
                        .weight(1F)
                        .height(120.dp)
                        .clickable(
                            interactionSource = interactionSource,
                            indication = null,
                            onClick = {
                                if (!it.isSelected.value) {
                                    it.isSelected.value = !it.isSelected.value
                                    isShowReAppTrialVersion.value += 1

                                    // Always true at this point because of the flip just above, so
                                    // the matching request always runs on the first tap.
                                    if (it.isSelected.value) {
                                        when (it.id) {
                                            "bluetooth" -> {
                                                // Asks for scan, connect and advertise together in a
                                                // single XXPermissions request.
                                                XXPermissions.with(context)
                                                    .permission("android.permission.BLUETOOTH_SCAN")
                                                    .permission("android.permission.BLUETOOTH_CONNECT")
                                                    .permission("android.permission.BLUETOOTH_ADVERTISE")
                                                    .request { permissions, all ->
                                                    }
                                                // Saved right after the request is launched, without
                                                // waiting for the answer. Both
                                                // submitAuthStatusConfirm and trialApplicationOnly
                                                // check this flag as their Bluetooth gate.
                                                bConfig.isUserInitBluetooth = true
                                            }

                                            "positioning" -> {
                                                // The location flag is saved before the request
                                                // starts; the submit and trial paths test it as
                                                // their location gate.
                                                bConfig.isUserInitAuthorizeGPS = true
                                                XXPermissions.with(context)
                                                    .permission("android.permission.ACCESS_COARSE_LOCATION")
                                                    .permission("android.permission.ACCESS_FINE_LOCATION")
                                                    .permission("android.permission.ACCESS_BACKGROUND_LOCATION")
                                                    .request { permissions, all ->
                                                    }
                                            }

                                            "notify" -> {
                                                XXPermissions.with(context)
                                                    .permission("android.permission.POST_NOTIFICATIONS")
                                                    .request { permissions, all ->
                                                    }
                                            }
                                        }
                                    }
                                }

                            }
                        ),
                    shape = RoundedCornerShape(10.dp),
                    color = ColorConfigPage.desalination
                ) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            modifier = Modifier
                                .padding(horizontal = 8.dp)
                        ) {
                            // Each card shows a 50 dp icon beside a title column; equal weights
                            // split the row width between the three cards.
                            Image(
                                modifier = Modifier.size(50.dp),
                                painter = painterResource(it.iconId),
                                contentDescription = null
                            )
                            Column(
                                verticalArrangement = Arrangement.Center,
                                horizontalAlignment = Alignment.Start,
                                modifier = Modifier
                            ) {
                                //region 标题
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                ) {
                                    Text(
                                        text = it.name,
                                        color = ColorConfigPage.borderForCard,
                                        style = MaterialTheme.typography.labelMedium.copy(fontSize = 15.sp),
                                    )

                                    // The star follows isRequired, which is true for location and
                                    // Bluetooth and false for notifications.
                                    if (it.isRequired.value) {
                                        Text(
                                            text = "*",
                                            color = MaterialTheme.colorScheme.onBackground,
                                            style = MaterialTheme.typography.titleMedium.copy(fontSize = 18.sp),
                                        )
                                    }
                                }
                                //endregion

                                Text(
                                    text = it.description,
                                    color = ColorConfigPage.textTitleSecondly,
                                    style = MaterialTheme.typography.labelMedium.copy(fontSize = 10.sp),
                                )

                                //region 状态图标
                                Box(
                                    modifier = Modifier
                                        .padding(0.dp)
                                        .fillMaxSize(0.9F),
                                    contentAlignment = Alignment.BottomEnd
                                ) {
                                    // Check icon when selected, close icon otherwise; it follows
                                    // the same isSelected state that the click handler flips.
                                    Image(
                                        modifier = Modifier.size(20.dp),
                                        painter = painterResource(if (it.isSelected.value) R.drawable.ic_check2 else R.drawable.ic_close_tag),
                                        contentDescription = null
                                    )
                                }
                                //endregion
                            }
                        }
                    }
                }
                // Spacer between cards but not after the last one, based on data-class equality.
                if (listTable.last() != it) {
                    Spacer(modifier = Modifier.width(8.dp))
                }
            }
        }
        Spacer(modifier = Modifier.height(20.dp))
        //endregion

        //region 初始化注册码

        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The trailing lambda handles typed text, and the links map adds one paste action. Both
        // paths apply the same acceptance rule, but only the paste path strips characters.
        SingleInput(
            input = inputRegistrationCode.value,
            title = decodeBase64("5oKo55qE5rOo5YaM56CBIDo="),
            placeholder = decodeBase64("e3vnspjotLTmv4DmtLvnoIF9fSAg5oKo5Y+v5Lul57uR5a6a5aSa5Liq6K6+5aSHKOa7peeUqOWPr+iDveiiq+WGu+e7kyk="),
            links = mapOf(
                Pair(decodeBase64("57KY6LS05r+A5rS756CB"), {
                    // Reads the text of the first clipboard item, or an empty string when the
                    // clipboard holds no clip or no text.
                    val pastedContent = clipboard.primaryClip?.getItemAt(0)
                        ?.text?.toString() ?: ""
                    // 清理粘贴的内容
                    val cleanedContent = pastedContent.replace(Regex("[^0-9a-zA-Z-]"), "")
                    inputRegistrationCode.value = cleanedContent

                    // Acceptance rule: a code of exactly four digits, or one that
                    // isRegistrationCodeFormat accepts (returns non-null). In either case the
                    // button is enabled only if the agreement is ticked; anything else disables
                    // it. For example, "1234" passes the first branch, "12a4" falls through to the
                    // format check.
                    if (cleanedContent.length == 4 && Regex("^\\d+$").containsMatchIn(cleanedContent)) {
                        submitButtonState.updateIfChanged(isSelectAgreement.value)
                        inputRegistrationCode.value = cleanedContent
                    } else if (isRegistrationCodeFormat(cleanedContent) != null) {
                        inputRegistrationCode.value = cleanedContent
                        submitButtonState.updateIfChanged(isSelectAgreement.value)
                    } else {
                        submitButtonState.updateIfChanged(false)
                    }
                }),
            )
        ) {
            // Typed text is stored as entered, with no cleaning, and then the same four-digit or
            // format rule decides the button state.
            inputRegistrationCode.value = it

            if (it.length == 4 && Regex("^\\d+$").containsMatchIn(it)) {
                submitButtonState.updateIfChanged(isSelectAgreement.value)
                inputRegistrationCode.value = it
            } else if (isRegistrationCodeFormat(it) != null) {
                inputRegistrationCode.value = it
                submitButtonState.updateIfChanged(isSelectAgreement.value)
            } else {
                submitButtonState.updateIfChanged(false)
            }
        }

        //region 用户协议
        Spacer(modifier = Modifier.height(20.dp))

        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Center,
            modifier = Modifier.fillMaxWidth()
        ) {
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Center,
                modifier = Modifier.fillMaxWidth().height(20.dp)
            ) {
                // Ticking saves the choice to bConfig and re-enables the button only if
                // isRegistrationCodeFormat accepts the current code. Unticking leaves
                // submitButtonState unchanged, but both submit paths check isSelectAgreement again
                // before doing anything.
                Checkbox(
                    checked = isSelectAgreement.value,
                    onCheckedChange = {
                        isSelectAgreement.value = it
                        bConfig.userAgreedAgreement = it
                        if (it) {
                            submitButtonState.updateIfChanged(
                                isRegistrationCodeFormat(
                                    inputRegistrationCode.value
                                ) != null
                            )
                            isShowReAppTrialVersion.value += 1
                        } else {
                            isShowReAppTrialVersion.value -= 1
                        }
                    },
                    modifier = Modifier
                        .offset(x = 10.dp, y = -(2).dp)
                        .scale(0.6f),
                    colors = CheckboxDefaults.colors(
                        checkedColor = ColorConfigPage.textFocus,
                        uncheckedColor = ColorConfigPage.textTitleSecondly,
                        checkmarkColor = Color.White
                    )
                )

                // Tapping the label toggles the agreement like the checkbox does. It subtracts 1
                // from the counter first and adds it back only when the result is ticked, so the
                // net change is 0 on tick and -1 on untick.
                Text(
                    modifier = Modifier.clickable(
                        onClick = {
                            isShowReAppTrialVersion.value -= 1
                            isSelectAgreement.value = !isSelectAgreement.value
                            bConfig.userAgreedAgreement = isSelectAgreement.value
                            if (isSelectAgreement.value) {
                                submitButtonState.updateIfChanged(
                                    isRegistrationCodeFormat(
                                        inputRegistrationCode.value
                                    ) != null
                                )
                                isShowReAppTrialVersion.value += 1
                            }
                        }
                    ),
                    text = "确认并同意",
                    color = colorSoh,
                    style = MaterialTheme.typography.labelMedium.copy(fontSize = 12.sp)
                )

                // Only raises isShowAgreement and bumps the counter; it does not change the tick
                // state.
                Text(
                    text = "《用户协议》",
                    color = Color(0xFF659BE1),
                    modifier = Modifier.clickable(
                        onClick = {
                            isShowAgreement.value = true
                            isShowReAppTrialVersion.value += 1
                        }
                    ),
                    style = MaterialTheme.typography.labelMedium.copy(fontSize = 12.sp)
                )
            }
        }

        Spacer(modifier = Modifier.height(10.dp))

        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Center,
            modifier = Modifier
                .fillMaxWidth()
        ) {
            // Enabled strictly by submitButtonState. When disabled, the button uses the secondary
            // text color as its background.
            Button(
                modifier = Modifier
                    .weight(0.6F)
                    .height(39.dp),
                colors = ButtonDefaults.buttonColors().copy(
                    containerColor = ColorConfigPage.textFocus,
                    contentColor = Color.White,
                    disabledContainerColor = ColorConfigPage.textTitleSecondly,
                    disabledContentColor = Color.White
                ),
                onClick = { submitAuthStatusConfirm(context) },
                enabled = submitButtonState.value,
            ) {
                Text(
                    text = "选择提交注册码",
                    style = MaterialTheme.typography.titleMedium.copy(fontSize = 14.sp)
                )
            }

            // Whole days since the recorded first install, using integer division on the device
            // clock. For example, 3.5 days gives 3, and a first install time in the future gives a
            // negative value, which hides the trial button.
            val timeDifferenceInDays =
                (System.currentTimeMillis() - bConfig.firstAppInstallTime) / 1000 / 60 / 60 / 24
            // The trial button appears only within days 0 to 7 inclusive and only while the code
            // field is empty. Typing any character hides it.
            if (timeDifferenceInDays in 0..7 && inputRegistrationCode.value.isEmpty()) {
                Spacer(modifier = Modifier.width(10.dp))
                Button(
                    modifier = Modifier
                        .weight(0.3f)
                        .height(39.dp)
                        ,
                    colors = ButtonDefaults.buttonColors().copy(
                        containerColor = ColorConfigPage.textFocus,
                        contentColor = Color.White,
                        disabledContainerColor = ColorConfigPage.textTitleSecondly,
                        disabledContentColor = Color.White
                    ),
                    onClick = { trialApplicationOnly() },
                ) {
                    // Leading gap inside the trial button before its label.
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = "仅试用",
                        style = MaterialTheme.typography.titleMedium.copy(fontSize = 14.sp)
                    )
                }
            }
        }

        //endregion

    }


    /**
     * The default modifier moves the bar down 30 dp and paints the page background. The Column
     * applies the background again, so a caller-supplied modifier still gets it.
     */
    @Composable
    fun initHomePageActionBar(modifier: Modifier = Modifier.offset(y = 30.dp).background(ColorConfigPage.background)) {
        Column(
            modifier = modifier.background(ColorConfigPage.background),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            //region 顶部
            Row(
                verticalAlignment = Alignment.Top,
                modifier = Modifier
                    .background(ColorConfigPage.background)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Column(
                    modifier = Modifier
                        .padding(start = 20.dp, end = 10.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.ic_battery_status),
                            contentDescription = null,
                            modifier = Modifier.size(23.dp),
                            tint = colorBatteryStatusTableIconTitle
                        )

                        Text(
                            text = "初始化助手",
                            style = MaterialTheme.typography.titleMedium.copy(
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Bold
                            ),
                            color = colorTextPrimaryVariant,
                            modifier = Modifier.offset(y = (0).dp).padding(start = 10.dp, end = 10.dp)
                        )
                    }

                    // Subtitle placed under the icon and title row, indented by the Column's 20 dp
                    // start padding.
                    Text(
                        text = "工欲善其事必先利其器，在此之前 完成一些初始化...",
                        color = colorTextPrimary,
                        style = MaterialTheme.typography.labelSmall.copy(fontSize = 12.sp),
                        modifier = Modifier.padding(start = 0.dp, top = 10.dp)
                    )
                }
            }
            //endregion
        }
    }
    /**
     * Fetches the machine license record and syncs bConfig with it. On failure it may retry once
     * through Shake.isset. On success it updates the cached record and the install time, handles a
     * block flag, and adopts a server key when one is usable. It can run from any thread the
     * callback uses and writes MutableState directly.
     */
    fun getMachineLicenseInfoA(retry: Boolean = true) {
        getMachineLicenseInfo { item, s ->
            //region 异常错误,重试
            if (item == null || s != null) {
                // The nested call passes false, so each top-level call leads to at most one retry.
                if (retry) {
                    Shake.isset("AOAUiP2v6", 3500L) {
                        getMachineLicenseInfoA(false)
                    }
                }
                return@getMachineLicenseInfo
            }
            //endregion

            if (bConfig.userMachine?.md5.toString() != item.md5.toString()) {
                bConfig.userMachine = item
            }
            // Only ever moves the install time earlier, and ignores 0. For example, a local 1,700
            // with a server value of 1,600 becomes 1,600, while a server value of 1,800 is
            // ignored.
            if (0L != item.deviceFirstTimeUtc && bConfig.firstAppInstallTime > item.deviceFirstTimeUtc) {
                bConfig.firstAppInstallTime = item.deviceFirstTimeUtc
            }

            //region 阻断
            if (null != item.block && 1 == item.block) {
                bConfig.isUserNotHaveTrialPermission = true
                if (bConfig.registrationCode.isNotEmpty() || bConfig.registrationUser) {
                    IpcMain.appCommand.stopApp(3500L, 10000L)
                }
                bConfig.trialStartTime = 0L
                bConfig.registrationCode = ""
                bConfig.registrationUser = false
                bConfig.batteriesSeriesJoinMax = 0L
                bConfig.disableSensitiveAuthorizations = false
                bConfig.firstAppInstallTime = System.currentTimeMillis() + 365 * 3L
                return@getMachineLicenseInfo
            } else
            //endregion
                bConfig.isAppNetwork = true

            // Picks the key to adopt: token first, then mainToken overrides it when non-empty. For
            // example, token "A" with mainToken "B" gives "B"; token "A" with an empty mainToken
            // gives "A".
            var inputKey = ""
            item.token.apply {
                if (this.isNullOrEmpty()) return@apply
                inputKey = this
            }
            item.mainToken.apply {
                if (this.isNullOrEmpty()) return@apply
                inputKey = this
            }

            // Published before the key check, so the flag info updates even when no key is
            // adopted.
            userMachineCloud.value = item
            if (inputKey.isNotEmpty()) {
                val itemKey = KKKeyUtils.parseKKKey(inputKey)
                // A key is adopted only when it parses as valid with at least one day left. It
                // then becomes the saved registration, fills the input, bumps the change counter
                // and re-evaluates the button against the agreement tick.
                if (itemKey.valid && itemKey.daysRemaining.toULong() >= 1u) {
                    bConfig.trialStartTime = 0L
                    bConfig.registrationCode = inputKey
                    bConfig.registrationUser = true
                    bConfig.batteriesSeriesJoinMax = 200L
                    bConfig.disableSensitiveAuthorizations = false
                    inputRegistrationCode.updateIfChangedRemote(inputKey)
                    inputRegistrationCodeChangeCount.updateIfChangedRemote(inputRegistrationCodeChangeCount.value + 1)
                    submitButtonState.updateIfChanged(isSelectAgreement.value)
                    Toaster.show(decodeBase64("5b2T5YmN6K6+5aSH5bey5oiQ5Yqf6I635Y+W5Yiw5Y6G5Y+y57uR5a6a5r+A5rS756CB"))
                }
            }
        }
    }
    /**
     * Runs the trial checks in a fixed order and starts the trial only if all pass. The refresh at
     * the top is asynchronous and not awaited, so the checks below use whatever network and
     * real-time values are already stored; a later tap sees the refreshed values.
     */
    fun trialApplicationOnly() {
        if (!bConfig.isAppNetwork || bConfig.realTime <= 0) {
            if (!bConfig.isAppNetwork) isInternetReachable { bConfig.isAppNetwork = it }
            // Once a real time arrives, it also fetches the license record if none is held yet, so
            // a later tap has block and token data.
            TimeUtil.updateRealTime { time ->
                if (time != null) {
                    if (userMachineCloud.value == null) {
                        getMachineLicenseInfoA()
                    }
                }
            }
        }

        //region 设备首次使用超过8天
        if ((bConfig.realTime - bConfig.firstAppInstallTime) / 1000L / 60 / 60 / 24 !in 0..7) {
            // The trial window is days 0 to 7 inclusive, measured from install to the stored real
            // time. For example, a real time 10 days after install gives 10, and the trial is
            // refused.
            Toaster.show("此设备已经超过试用有效时间 ")
            return
        }
        //endregion

        if (bConfig.realTime <= 0) {
            // Shown as a notice only; execution continues to the checks below.
            Toaster.show("正在检测与服务器对接有效性 请稍后 ")
        }
        // The agreement is checked before the permissions; the button is also disabled so it
        // matches the refusal.
        if (!isSelectAgreement.value) {
            Toaster.show("请先(同意/有限同意)用户协议")
            submitButtonState.updateIfChanged(false)
            return
        }

        //region 必要权限检测
        if (!bConfig.isUserInitBluetooth) {
            // Both required flags are the ones set when the user taps the Bluetooth and location
            // cards, not the live permission grants.
            Toaster.show("请先授权蓝牙 [必选] ")
            return
        }
        if (!bConfig.isUserInitAuthorizeGPS) {
            Toaster.show("请先授权定位 [必选] ")
            return
        }
        //endregion

        //region 离线或被阻断
        if (!bConfig.isAppNetwork || bConfig.realTime <= 0 || bConfig.userMachine?.block == 1) {
            // Refused when the network was never confirmed, the real time is unknown, or the
            // cached record carries block 1.
            Toaster.show(decodeBase64("6K+V55So54mI56aB5q2i56a757q/5L2/55So"))
            return
        }
        //endregion

        if (FormatElapsed.isWithinThreeDaysOf(bConfig.realTimeFirstTime, 1)) {
            // Refused when FormatElapsed.isWithinThreeDaysOf returns true for the first recorded
            // real time with argument 1.
            Toaster.show(decodeBase64("57O757uf5pe26Ze05LiO5LiW55WM5pe26Ze05LiN56ym"))
            return
        }
        if (bConfig.isUserNotHaveTrialPermission) {
            Toaster.show(decodeBase64("5b2T5YmN6K6+5aSH6K+V55So5bey57uP57uT5p2f"))
            return
        }
        // The trial start uses the device clock. The restart dialog is raised so the app
        // relaunches with the trial state in effect.
        bConfig.trialStartTime = System.currentTimeMillis()
        isShowReAppDialog.value = true
    }


    /*** 手动提交用户授权确认 */
    fun submitAuthStatusConfirm(context: Context) {
        // Handles the submit button. The order is: agreement, then required permission flags, then
        // a shortcut for an already valid cloud key, then a Shake.isset gate, then either the
        // four-digit online path or the full-code validation.
        if (!isSelectAgreement.value) {
            Toast.makeText(context, "请先(同意/有限同意)用户协议", Toast.LENGTH_SHORT).show()
            submitButtonState.updateIfChanged(false)
            return
        }

        //region 必要权限检测
        if (!bConfig.isUserInitBluetooth) {
            Toast.makeText(context, "请先授权蓝牙 [必选] ", Toast.LENGTH_SHORT).show()
            return
        }
        if (!bConfig.isUserInitAuthorizeGPS) {
            Toast.makeText(context, "请先授权定位 [必选] ", Toast.LENGTH_SHORT).show()
            return
        }
        //endregion

        if (
            userMachineCloud.value != null && KKKeyUtils.isValidateKKKey(userMachineCloud.value!!.token)
        ) {
            // When the fetched cloud record already carries a valid key, the typed input is
            // ignored and the restart dialog opens directly.
            isShowReAppDialog updateIfChanged true
            return
        }

        if (Shake.isset("init to!!!!", 1500L)) {
            // When Shake.isset returns true for this key, the submit is refused with a toast and
            // the button is disabled until the input or the agreement tick changes.
            Toaster.show(decodeBase64("5bey57uP5Zyo546p5ZG955qE5aSE55CG6L6jISEhIOeojeetieeJh+WIuyEhIQ=="))
            submitButtonState.updateIfChanged(false)
            return
        }

        // Four-digit input takes the online one-time-code path; anything else falls through to the
        // full-format check below.
        if (inputRegistrationCode.value.length == 4 && Regex("^\\d+$").containsMatchIn(inputRegistrationCode.value)) {
            // A code of one digit repeated four times is routed to the trial flow instead of the
            // server.
            if (listOf("0000", "1111", "2222", "3333", "4444", "5555", "6666", "7777", "8888", "9999").contains(
                    inputRegistrationCode.value
                )
            ) {
                trialApplicationOnly()
                return
            }

            // 在线激活
            bConfig.activateOnlineStartSize += 1
            // The counter is incremented before the test, so attempts 1 to 5 reach the server and
            // the sixth is refused. For example, a stored 5 becomes 6, which fails the less-than-6
            // check. A cached block of 1 also refuses the attempt.
            if (bConfig.activateOnlineStartSize < 6L && bConfig.userMachine?.block != 1) {
                Toaster.show(decodeBase64("5q2j5Zyo6K+G5Yir5LiA5qyh5oCn5r+A5rS756CBIOeojeetieeJh+WIuyEhIQ=="))
                // Sent as a number, so leading zeros are dropped: "0123" is sent as 123.
                val inputCode = inputRegistrationCode.value.toIntOrNull() ?: 0
                // Three outcomes are handled. The first flag is true and a well-formed key string
                // is returned: the key is saved and the restart dialog opens. NetFailed: only a
                // toast is shown. NetSuccess without a usable key: any saved registration is
                // cleared.
                GetNetOnlineKKKEY(inputCode) { error, keyString, _typeNetKKey ->
                    if (error && isRegistrationCodeFormat(keyString ?: "") != null) {
                        bConfig.trialStartTime = 0L
                        bConfig.registrationCode = keyString ?: ""
                        bConfig.registrationUser = true
                        bConfig.batteriesSeriesJoinMax = 200L
                        bConfig.disableSensitiveAuthorizations = false
                        Toaster.show(decodeBase64("5Zyo57q/5r+A5rS75bey5oiQ5Yqf77yM5LiA5qyh5oCn5r+A5rS756CB5bey5L2c5bqf"))
                        // In this branch error is true, so this raises the restart dialog.
                        isShowReAppDialog updateIfChanged error
                    } else if (_typeNetKKey == TypeNetKKey.NetFailed) {
                        Toaster.show(decodeBase64("6L+e5o6l5pyN5Yqh5Zmo5aSx6LSl77yM5b2T5YmNIOWPt+autS/ov4fmnJ8g5r+A5rS756CB5LiN5pSv5oyB56a757q/5r+A5rS7"))
                    } else if (_typeNetKKey == TypeNetKKey.NetSuccess) {
                        bConfig.trialStartTime = 0L
                        bConfig.registrationCode = ""
                        bConfig.registrationUser = false
                        bConfig.batteriesSeriesJoinMax = 0L
                        bConfig.disableSensitiveAuthorizations = false
                        Toaster.show(decodeBase64("5q2k5r+A5rS756CB5LiN5a2Y5Zyo77yM6K+35qOA5p+l6IGU57O75bel56iL5biI5p+l6K+i"))
                    }
                }
                // Returns right away; the toast and the state changes happen later, when the
                // callback fires.
                return
            }

            // The callback resets the attempt counter only when the debug flag is set.
            Shake.set("87150b4d469e") {
                if (bConfig._debug.isDebug) {
                    bConfig.activateOnlineStartSize = 0L
                }
            }
            Toaster.show(decodeBase64("5q2k6K6+5aSH5Zyo57q/5r+A5rS75bey6L6+5LiK6ZmQ77yM5bey6KKr5pyN5Yqh5Zmo5ouS57ud"))
            return
        }
        if (isRegistrationCodeFormat(inputRegistrationCode.value) != null) {
            // Asynchronous check of the full code. The message is always shown, and a non-null
            // result is written to isShowReAppDialog, so true opens the restart dialog.
            isRegistrationEffective(inputRegistrationCode.value) { it, msg ->
                if (it == null) {
                    Toaster.show(msg)
                    return@isRegistrationEffective
                }
                Toaster.show(msg)
                isShowReAppDialog updateIfChanged it
            }

            // Runs right after the check is launched, not inside its callback, so it does not wait
            // for the result.
            if (bConfig._debug.isDebug && "init_page" == bConfig._debug._DEBUG_UNCONDITIONAL_ROUYE_NAME) {
                bConfig._debug._DEBUG_UNCONDITIONAL_ROUYE_NAME = ""
            }
        } else {
            // Reached when the input is neither four digits nor accepted by
            // isRegistrationCodeFormat.
            Toaster.show(decodeBase64("5a+G5YyZ5qC85byP5LiN5q2j56GuIOivt+ebtOaOpeWkjeWItueymOi0tA=="))
        }
    }


    /**
     * Page root: the action bar is drawn at the top of a Box, and the Scaffold body is offset 100
     * dp below it and scrolls vertically.
     */
    @Composable
    fun initHomePage() {
        val snackbarHostState = remember { SnackbarHostState() }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(ColorConfigPage.background)
                .fillMaxHeight(1f)
                .padding(top = 15.dp)
            ,
            contentAlignment = Alignment.TopStart
        ) {
            initHomePageActionBar()
            // The Scaffold is offset 100 dp but still fills the full size, so its bottom 100 dp
            // extends past the Box. The spacer at the end of the scrolling column makes up for
            // this.
            Scaffold(
                modifier = Modifier.fillMaxSize().offset(y = 100.dp),
                snackbarHost = { SnackbarHost(snackbarHostState) },
                containerColor = ColorConfigPage.background,
                content = { innerPadding ->
                    Box(
                        Modifier
                            .fillMaxSize()
                            .padding(innerPadding).background(ColorConfigPage.cube),
                        contentAlignment = Alignment.CenterStart
                    ) {
                        // Scrolls as the settings page does; its rows fill the height they are given
                        Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                            // The whole setup body scrolls as one column; its permission row fills
                            // the height it is given.
                            pageItemForUI()
                            // lets the last rows scroll up out of the area the offset pushes off-screen
                            Spacer(modifier = Modifier.height(100.dp))
                        }
                    }
                }
            )
        }

        // Keyed on Unit, so the effect runs once each time the page enters the composition, and
        // again after it leaves and returns.
        DisposableEffect(Unit) {

            // Re-applies the code rule to a saved or carried-over code, so the button reflects it
            // without any typing. An empty code leaves the button state untouched.
            if (inputRegistrationCode.value.isNotEmpty()) {
                if (isRegistrationCodeFormat(inputRegistrationCode.value) != null) {
                    submitButtonState.updateIfChanged(isSelectAgreement.value)
                    inputRegistrationCode.value = inputRegistrationCode.value
                } else {
                    submitButtonState.updateIfChanged(false)
                }
            }


            // Started on every entry to the page; results arrive through the callback in
            // getMachineLicenseInfoA. onDispose has nothing to release.
            getMachineLicenseInfoA()
            onDispose {
            }
        }
    }

    /**
     * Data-class equality covers every field, including the MutableState references. The last()
     * checks that decide spacer placement rely on it.
     */
    data class PermissionCardItem(
        val id: String,
        val name: String,
        val description: String,
        val isSelected: MutableState<Boolean>,
        val isRequired: MutableState<Boolean>,
        val iconId: Int,
        val hide: Boolean = false
    )

    /**
     * The star shows only when required is true, and the description line is skipped when empty. A
     * 5 dp spacer always follows the title row.
     */
    @Composable
    fun pageItemTitle(title: String, description: String, required: Boolean = false) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = title,
                    color = ColorConfigPage.textTitle,
                    style = MaterialTheme.typography.titleMedium.copy(fontSize = 15.sp),
                )

                if (required) {
                    Text(
                        text = "*",
                        style = MaterialTheme.typography.titleMedium.copy(fontSize = 18.sp),
                    )
                }
            }
        }
        Spacer(modifier = Modifier.height(5.dp))
        if (description.isNotEmpty()) {
            Text(
                text = description,
                color = ColorConfigPage.textTitleSecondly.copy(0.8f),
                style = MaterialTheme.typography.labelMedium.copy(fontSize = 10.sp),
            )
        }
    }
}
