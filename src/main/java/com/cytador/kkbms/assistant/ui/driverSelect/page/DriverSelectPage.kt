/*
 * Renders the scrollable list of Bluetooth devices the user can pick, and holds the name test that
 * decides which devices count as BMS devices. ShowDriverSelect reads the shared device list and
 * filter text from mHomeStrings on each recomposition and narrows the list when a filter is set.
 * It hides items flagged as hidden, then sorts the rest by how recently they were seen, with
 * offsets that move known device families ahead. Each card derives an icon type from isBmsBtName,
 * the HBB name pattern and BmsInfoMainConfig.userHistoryDeviceList. Tapping a card passes the
 * device's mac, name and current rssi to BmsInfoMainConfig.openDeviceBmsWork.
 */
package com.cytador.kkbms.assistant.ui.driverSelect.page

import androidx.compose.foundation.Image
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.R
import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.ui.driverSelect.BleDeviceCopy
import com.cytador.kkbms.assistant.ui.driverSelect.mHomeStrings
import com.cytador.kkbms.assistant.ui.theme.ColorConfigPage
import com.cytador.kkbms.assistant.ui.theme.colorBatteryStatusTableIconTitle
import com.cytador.kkbms.assistant.ui.theme.colorTextPrimary
import com.cytador.kkbms.assistant.ui.theme.colorTextPrimaryVariant
import com.cytador.kkbms.assistant.util.TowerBms.towerBatteryCapacitySpec

import java.util.Locale

/**
 * Returns true if any one of four tests passes, checked in order, so the first match decides.
 * Empty or unmatched names fall through to false.
 */
fun isBmsBtName(name: String) : Boolean
{
    // A name that towerBatteryCapacitySpec can map to a capacity spec counts as BMS before any
    // regex runs.
    if (towerBatteryCapacitySpec(name) != null)
    {
        return true
    }

    // contains() searches anywhere in the name unless the pattern itself is anchored. JDY-33-BLE,
    // D23_ plus six characters, and D<digits>SP_ may appear mid-name. HDM plus a letter must start
    // the name. Matching ignores case, so "hdmx1" passes.
    if(name.contains(Regex("""JDY-33-BLE|^HDM[A-Z]|D23_[a-z0-9]{6}|D\d+SP_.+""",RegexOption.IGNORE_CASE)))
    {
        return true
    }

    // Anchored at both ends, so the whole name must be one listed model, with an optional DX-
    // prefix. "DX-BT04-E" passes, "BT04X" fails, and CT01 must be followed by 3 to 10 characters.
    if(name.contains(Regex("""^(DX-)?(BT121|BT311|BT37|BT36|BT24|BT04(-E)?|WF24|CT01.{3,10})$""",RegexOption.IGNORE_CASE)))
    {
        return true
    }

    // Names starting with KIIC or KKT in any case count as BMS.
    if(name.contains(Regex("""^KIIC|^KKT""",RegexOption.IGNORE_CASE)))
    {
        return true
    }
    return false
}

/**
 * paddings is applied before the fixed 10.dp inner padding. The modifier parameter goes to the
 * LazyColumn, not to the outer Column.
 */
@Composable
fun ShowDriverSelect(modifier: Modifier = Modifier, paddings: PaddingValues)
{
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(paddings)
            .padding(10.dp, 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Built without remember, so it is filled again on every recomposition from the current
        // filter and device list.
        val deviceListFilter: SnapshotStateList<BleDeviceCopy> = mutableStateListOf<BleDeviceCopy>()
        if ((mHomeStrings.filterName.value.isNotEmpty())) {
            deviceListFilter.clear()
            for (i in mHomeStrings.bleDeviceLIst) {
                // MAC matching only turns on when the filter contains a colon. Without one, the
                // searched text is just the name followed by "*".
                val search = if (mHomeStrings.filterName.value.contains(":")) {
                    i.mac
                } else {
                    ""
                }
                // The match is case-sensitive and runs against "name*mac". For example, filter
                // "AB:CD" matches a device whose mac contains AB:CD. Because of the separator, the
                // filter "BLE*" matches any name ending in BLE.
                if ("${i.name}*${search}".contains(mHomeStrings.filterName.value)) {
                    deviceListFilter.add(i)
                }
            }
        } else {
            deviceListFilter.clear()
        }
        // Indexed by deviceType below: 0 is the battery icon, 1 the bluetooth icon and 2 the HBB
        // image.
        val icon: List<Int> = listOf(
            R.drawable.ic_battery_emperature,
            R.drawable.ic_solar_bluetooth,
            R.drawable.ico_haha,
            )

        // An empty filter shows the full shared list. Any other filter shows only the matches,
        // which may be none.
        val list = if (mHomeStrings.filterName.value.length == 0)
        {
           mHomeStrings.bleDeviceLIst
        } else
        {
            deviceListFilter
        }

        // weight(1.3f) is taken from the enclosing Column scope, so the list fills the height left
        // in that Column.
        LazyColumn(
            modifier = modifier
                .fillMaxSize()
                .weight(1.3f),
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        )
        {
            // Most recently seen first; own devices, then known BMS names, then HBB devices get a head start
            val temp = list.filter { item -> !item.hide.value }
                .sortedBy {
                // Sorting is ascending, so within a group a larger lastRefreshTime gives a smaller
                // key and comes first. The offsets are a head start, not a strict grouping. A KKT
                // device at time 100 gets key -50100 and comes ahead of a plain device at 40000
                // (key -40000). A plain device at 60000 (key -60000) still beats it. KKT/KIIC is
                // tested first, and the HBB test runs before isBmsBtName, so an HBB name that is
                // also a BMS name gets the smaller -10000 offset.
                if (it.hide.value) 500000 - it.lastRefreshTime.get()
                else if (it.name.contains(Regex("""^KKT|KIIC"""))) -50000 - it.lastRefreshTime.get()
                else if (it.name.contains(Regex("""^HBB\d+.+?SOC\d{3}""", RegexOption.IGNORE_CASE)) && bConfig.iswhetherEnableXiaohaMode) -10000 - it.lastRefreshTime.get()
                else if (isBmsBtName(it.name)) -20000 - it.lastRefreshTime.get()
                else -it.lastRefreshTime.get()
            }
            // The item key adds the item's hashCode, its position in the sorted list and its
            // position in the source list. indexOf scans the source list once for every item.
            itemsIndexed(
                temp,
                { index, it -> it.hashCode() + index + list.indexOf(it) }
            ) { index, _ ->
                val item = temp[index]
                Surface(
                    modifier = Modifier
                        .padding(top = 3.dp)
                        .fillMaxWidth(1f)
                        .height(60.dp),
                    shape = RoundedCornerShape(12.dp),
                    color = Color.White,
                    )
                {
                    // Defaults to 1, the bluetooth icon. The checks below move it to 0 or 2 before
                    // the icon is drawn.
                    var deviceType = 1
                    // The whole card row is clickable. It hands over the rssi value as read at the
                    // moment of the tap.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth(1f)
                            .weight(1f, true)
                            .height(60.dp)
                            .padding(10.dp, 5.dp)
                            .clickable(
                                enabled = true,
                                onClick = {
                                    BmsInfoMainConfig.openDeviceBmsWork(item.mac, item.name, item.rssi.intValue)
                                }
                            ),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // A device becomes type 0 if its name passes isBmsBtName or its
                        // upper-cased mac is in the user's history list. Any other device stays
                        // type 1.
                        if (!isBmsBtName(item.name))
                        {
                            if (BmsInfoMainConfig.userHistoryDeviceList.value.contains(item.mac.uppercase(
                                    Locale.ROOT))
                            )
                            {
                                deviceType = 0
                            }
                        } else
                        {
                            deviceType = 0
                        }

                        // Runs last, so an HBB...SOC<3 digits> name shows type 2 even when it also
                        // passed the checks above. This holds whatever the xiaoha mode setting,
                        // which only affects sorting.
                        if(item.name.contains(Regex("""^HBB\d+.+?SOC\d{3}""",RegexOption.IGNORE_CASE)))
                        {
                            deviceType = 2
                        }

                        Surface(
                            modifier = Modifier
                                .padding(end = 8.dp)
                                .size(45.dp),
                            shape = RoundedCornerShape(12.dp),
                            color = Color.White,
                            border = BorderStroke(1.dp, ColorConfigPage.borderForCard)
                        ) {
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .background(
                                        Color.White,
                                    ),
                                contentAlignment = Alignment.Center
                            ) {
                               // Type 2 is drawn as an untinted Image so the drawable keeps its
                               // own colours. Types 0 and 1 are tinted Icons.
                               if( deviceType == 2)
                               {
                                   Image(
                                       painter = painterResource(icon[deviceType]),
                                       contentDescription = null,
                                       modifier = Modifier.fillMaxSize(0.5f),
                                   )
                               }else {
                                   Icon(
                                       painter = painterResource(icon[deviceType]),
                                       contentDescription = null,
                                       modifier = Modifier.fillMaxSize(0.5f),
                                       tint = colorBatteryStatusTableIconTitle
                                   )
                               }
                            }
                        }
                        Column(
                            horizontalAlignment = Alignment.Start,
                        )
                        {
                            Text(
                                text = item.name ?: "N/A",
                                color = colorTextPrimaryVariant,
                                style = MaterialTheme.typography.titleMedium.copy(
                                    fontSize = 19.sp,
                                    fontWeight = FontWeight.Bold
                                ),
                            )
                            Row(
                                modifier = Modifier.padding(top = 2.dp),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.Top
                            ) {
                                // A heart icon marks devices whose upper-cased mac appears in the
                                // user's history list.
                                if (BmsInfoMainConfig.userHistoryDeviceList.value.contains(item.mac.uppercase(
                                        Locale.getDefault())) )
                                {
                                    Icon(
                                        painter = painterResource(R.drawable.ic_ic_solar_heart_pulse_outline),
                                        contentDescription = null,
                                        modifier = Modifier.size(12.dp),
                                        tint = colorBatteryStatusTableIconTitle
                                    )
                                    Spacer(modifier = Modifier.width(8.dp))
                                }
                                // In privacy mode, a non-empty debug MAC replaces every shown
                                // address. Otherwise the regex keeps only the last five
                                // characters: "AA:BB:CC:DD:EE:FF" becomes "XX:XX:XX:EE:FF".
                                // Outside privacy mode the real mac is shown.
                                Text(
                                    text = if (bConfig.isPrivacyMode) (bConfig._debug._DEBUG_SW_MAC.ifEmpty {
                                        item.mac.replace(
                                            Regex(""".+?(.{5})$"""),
                                            "XX:XX:XX:$1"
                                        )
                                    }) else item.mac ?: "00:00:00:00:00:00",
                                    modifier = Modifier.offset(y = -3.dp),
                                    color = colorTextPrimary.copy(alpha = 0.3f),
                                    fontSize = 12.sp,
                                    style = MaterialTheme.typography.labelSmall
                                )
                                Spacer(modifier = Modifier.width(12.dp))
                                // The colour checks run top to bottom. 100 or more and exactly 0
                                // are reddish. Then -50 and up is green, -70 and up is blue, -85
                                // and up is grey, and anything lower is faded text. The zero check
                                // must come before the -50 test, or 0 would show green. For
                                // example, -60 is blue.
                                Text(
                                    text = "db: ${item.rssi.intValue}",
                                    modifier = Modifier.offset(y = -3.dp),
                                    color = if (item.rssi.intValue >= 100) Color(0xFFE28181)
                                    else if (item.rssi.intValue == 0) Color(0xFFE28181)
                                    else if (item.rssi.intValue >= -50) Color(0xFF6DD627)
                                    else if (item.rssi.intValue >= -70) Color(0xFF6689C6)
                                    else if (item.rssi.intValue >= -85) Color(0xFF9F9F9F)
                                    else colorTextPrimary.copy(alpha = 0.3f),
                                    fontSize = 12.sp,
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
