/*
 * Builds the About settings page as a Compose sequence: a tappable logo with app name and version,
 * an update-check row, location switches, a provider row, and two static text lists. Switches seed
 * their remembered state from bConfig and write changes straight back to it, while local
 * remembered state decides what is shown. The location sub-switches are composed only while
 * showAllowPositionList is true; that flag starts from bConfig.isAllowPositioning and is updated
 * by the parent switch. An update check first asks Shake.has about a fixed key, and only then
 * refreshes the timestamp and shows the update UI.
 */
package com.cytador.kkbms.assistant.ui.config.SubPage

import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.cytador.kkbms.assistant.R
import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.getAppVersionCode
import com.cytador.kkbms.assistant.getAppVersionName
import com.cytador.kkbms.assistant.ui.Dialog.AddAutoUpdateDetectUI
import com.cytador.kkbms.assistant.ui.config.ConfigPageStrings
import com.cytador.kkbms.assistant.ui.config.element.DescriptiveBtnItem
import com.cytador.kkbms.assistant.ui.config.element.DescriptiveSwitchItem
import com.cytador.kkbms.assistant.ui.config.element.SingleTitle
import com.cytador.kkbms.assistant.ui.updateIfChanged
import com.cytador.kkbms.assistant.ui.updateIfChangedRemote
import com.cytador.kkbms.assistant.util.FormatElapsed
import com.cytador.kkbms.assistant.util.Shake

@Composable
fun pageAbout(strings: ConfigPageStrings? = null) {
    Spacer(Modifier.height(6.dp))

    val context = LocalContext.current
    // Remembered once per composition, so later changes to bConfig made elsewhere are not seen
    // until the page re-enters composition.
    val showAllowPositionList = remember { mutableStateOf(bConfig.isAllowPositioning) }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Logo tap counter; remember keeps it across recomposition, but it restarts at 0 when the
        // page is recreated.
        val count = remember { mutableStateOf(0) }
        val icon = painterResource(R.drawable.ic_logo_x150)
        // A separate interaction source with indication null lets the logo take clicks without
        // drawing a pressed effect.
        val interactionSource = remember { MutableInteractionSource() }
        val modifier = Modifier.clickable(
            interactionSource = interactionSource,
            indication = null // null可以禁用点击时的阴影效果
        ) {
            // The count rises before the registration check, so when registrationUser is false and
            // registrationCode is empty, taps are still counted but do nothing else.
            count.value++
            if (!bConfig.registrationUser && bConfig.registrationCode.isEmpty()) return@clickable
            // Taps 1 to 14 only raise the count; tap 15 resets it to 0, flips isDebug and shows a
            // long Toast.
            if (count.value >= 15) { // 突破点
                count.value = 0
                bConfig._debug.isDebug = !bConfig._debug.isDebug
                Toast.makeText(context, "请停止你这种行为！！！你这只拖更的土拨鼠！！！", Toast.LENGTH_LONG).show()
            }
            // With debug off, or with debug on and a count below 10, Shake.setRep is called with
            // the debug key and 2500. With debug on and a count of 10 to 14 it goes to the else
            // branch and turns debug off; for example, isDebug true with count 11 becomes false.
            if (!bConfig._debug.isDebug || count.value <= 6 || count.value < 10) {
                Shake.setRep("debug::toggle::KEY", 2500) {
                    // Calls updateIfChangedRemote only when debug is on and strings was passed in;
                    // a null filtersName returns from the lambda early.
                    if (bConfig._debug.isDebug && strings != null)  { updateIfChangedRemote(strings.filtersName ?: return@setRep, "debug"); }
                    return@setRep
                }
            } else { bConfig._debug.isDebug = false }
        }.width(100.dp).height(100.dp)
        Image(painter = icon, contentDescription = null, modifier = modifier)

        Spacer(Modifier.height(10.dp))
        val appStrName = context.getString(R.string.app_name)
        // If app_name lacks "KK", a suffix is added to the name and another to the version line;
        // if it contains "KK", both are left without a suffix.
        val appName = if (!appStrName.contains("KK")) appStrName + " (锂电管理系统)" else appStrName
        val appVersion = if (appStrName.contains("KK")) "" else " (示例科技 智能出行)"
        SingleTitle(appName, (
            "${getAppVersionName(context)}  build ${getAppVersionCode(context)}$appVersion".trimMargin()
        ))
    }; Spacer(Modifier.height(15.dp))

    // region -> update detect
    val lastDetectedUpdateTime = remember { mutableLongStateOf(bConfig.lastDetectedUpdateTime) }
    // Nothing in this page sets this back to false, so after the first check AddAutoUpdateDetectUI
    // stays composed. Keying it on the timestamp recreates it with fresh state on each later
    // check.
    val isShowUpdateUI = remember { mutableStateOf(false) }
    if (isShowUpdateUI.value) key(lastDetectedUpdateTime.longValue) { AddAutoUpdateDetectUI() }
    // The popup text depends on the timestamp. A value of 0 or less gives the fallback text.
    // Otherwise diffTimeMs with 30_000 picks the "just now" text, and when it returns false
    // formatElapsedTimeMs is used.
    DescriptiveSwitchItem(DescriptiveBtnItem("update",
        title = "检测更新",
        popup = "上次检测更新时间: ${if (lastDetectedUpdateTime.longValue > 0L) {
            if (FormatElapsed.diffTimeMs(lastDetectedUpdateTime.longValue, 30_000L)) "刚刚" else FormatElapsed.formatElapsedTimeMs(lastDetectedUpdateTime.longValue)
        } else {
            "还是在上次"
        }}",
        iconId = R.drawable.ic_logo_x150
    ), clickMain = { _ ->
        val isNoCheckUp = Shake.has("APP::update::check::KEY"); if (isNoCheckUp) {
            // When Shake.has reports the key, the click only shows this Toast and returns, so the
            // timestamp and the update UI stay unchanged.
            Toast.makeText(context, "检测更新过于频繁，请稍后再试", Toast.LENGTH_LONG).show()
            return@DescriptiveSwitchItem // 频繁更新不可取
        }
        lastDetectedUpdateTime.updateIfChanged(System.currentTimeMillis())
        isShowUpdateUI.value = true
    }); Spacer(Modifier.height(8.dp))
    // endregion

    // region -> 定位服务
    DescriptiveSwitchItem(strings, DescriptiveSwitchItem("isAllowPositioning",
        title = "允许定位",
        description = "依照相关法律定位需要对坐标二次加密",
        isSelected = remember { mutableStateOf(bConfig.isAllowPositioning) },
        iconID = R.drawable.ic_mac,
        onClick = { checked, _ ->
            showAllowPositionList.value = checked
            bConfig.isAllowPositioning = checked
        }
    )); if (showAllowPositionList.value) {
        Spacer(Modifier.height(8.dp))
        // These switches exist only while the parent is on. Turning it off drops their remembered
        // state, which is seeded again from bConfig.position when it is turned back on.
        DescriptiveSwitchItem(strings, DescriptiveSwitchItem("isAllowTencentLocate",
            title = "允许腾讯定位",
            description = "使用腾讯定位SDK，此选项需要允许定位打开",
            isSelected = remember { mutableStateOf(bConfig.position.isAllowTencentLocate) },
            iconID = R.drawable.ic_mac,
            onClick = { checked, _ ->
                bConfig.position.isAllowTencentLocate = checked
            }
        ))

        Spacer(Modifier.height(8.dp))
        DescriptiveSwitchItem(strings, DescriptiveSwitchItem("isAllowAutonaviLocate",
            title = "允许高德定位",
            description = "您将可以使用高德地图导航软件进行导航",
            isSelected = remember { mutableStateOf(bConfig.position.isAllowAutonaviLocate) },
            iconID = R.drawable.ic_mac,
            onClick = { checked, _ ->
                bConfig.position.isAllowAutonaviLocate = checked
            }
        ))
    }; Spacer(Modifier.height(15.dp))
    // trimIndent strips the shared leading indentation and the blank first and last lines from the
    // raw string.
    SingleTitle("定位可能会推送至以下服务商进行运算:", """
        依照法律规定定位每个城市/不同设备 会随机偏移约800M
        这被称之为 火星坐标
        您的坐标信息需要进行二次加解密/三点运算 还原真实坐标
        而各家导航软件火星坐标并不通用，需要多次运算
        您的定位信息可能会被上传到KK与列表中的服务(您使用了第三方服务除外)
    """.trimIndent())
    // endregion

    Spacer(Modifier.height(8.dp))
    // IntrinsicSize.Min gives the row a definite height, so VerticalDivider matches the tallest
    // child instead of stretching to the maximum height.
    Row(modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val icMap = painterResource(R.drawable.ic_a_map)
        Image(painter = icMap, contentDescription = null, modifier = Modifier.height(20.dp))
        Text("高德地图")

        VerticalDivider(color = MaterialTheme.colorScheme.secondary)
        val icQQMap = painterResource(R.drawable.ic_qq_map)
        Image(painter = icQQMap, contentDescription = null, modifier = Modifier.height(20.dp))
        Text("腾讯地图")
    }; Spacer(Modifier.height(8.dp))

    HorizontalDivider(thickness = 1.dp)
    Spacer(Modifier.height(15.dp))

    // Each entry becomes a title block followed by 20dp of space; an empty list adds nothing.
    AdoutText.list.forEach {
        SingleTitle(it.title, it.description)
        Spacer(Modifier.height(20.dp))
    }

    LicenseAdoutText.list.forEach {
        Spacer(Modifier.height(20.dp))
        // When licenseUrl is null, a constant string is shown instead, followed by
        // licenseDocumented.
        SingleTitle(it.license, listOf(
            it.licenseUrl ?: "hhoy://opensource.org/license",
            it.licenseDocumented
        ))
    }
    Spacer(Modifier.height(200.dp))
}
