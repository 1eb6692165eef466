/*
 * Builds the data analysis sub page as one vertical column. It starts with a white rounded card
 * holding the charge/discharge control, then shows several BatteryStatusTableMain tables fed from
 * the item lists in strings.dataAnalysisStrings, with spacers between them. The
 * protection-parameter table appears only when BmsInfoMainConfig reports an RS485-based device,
 * and that check is read at composition time. Card corner radius and most gaps derive from the
 * single dwidth value.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo.dataAnalysisPage

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.R
import com.cytador.kkbms.assistant.ui.bmsInfo.BmsInfoStrings
import com.cytador.kkbms.assistant.ui.bmsInfo.main.BatteryStatusTableMain

@Composable
fun ShowDataAnalysisSubPage(strings: BmsInfoStrings = BmsInfoStrings(), cardStrings: DataAnalysisStrings = strings.dataAnalysisStrings) {
    // dwidth sets both the card corner radius and the gap between tables, so with 20 both the
    // corners and the spacers are 20.dp, and changing it changes both.
    val dwidth = 20f
    val w1 = Modifier.fillMaxWidth();
    val dwc1 = dwidth.dp;
    // The same clipped modifier is reused for both cards, so they share width and corner shape.
    val roundedCardModifier = w1.clip(RoundedCornerShape(dwc1))
    // The negative y offset moves the whole column 5.dp up without changing its measured size.
    val columnModifier = Modifier.offset(y = (-5).dp).fillMaxWidth(1f);

    Column(
        modifier = columnModifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Surface(modifier = roundedCardModifier, color = Color.White)
        {
            ShowDataAnalysisSubPageElement.chargeDischargeControl(strings);
        }
        // This first gap is fixed at 30.dp, unlike the later gaps, which follow dwidth.
        Spacer(modifier = Modifier.height(30.dp))

        BatteryStatusTableMain(items = strings.dataAnalysisStrings.batteryDataAnalyticsTableItemList1,
            subTitle = "数据评估",
            subDescription = "带有 ≈ 说明数据评估可能存在差异 还需要模型多次运算",
            iconRes = R.drawable.ic_ambient_emperature
        )

        Spacer(modifier = Modifier.height(dwidth.dp))

        BatteryStatusTableMain(items = strings.dataAnalysisStrings.batteryDataAnalyticsTableItemList2)

        Spacer(modifier = Modifier.height(dwidth.dp))

        //这里的模块显示分析 会可能是动能回收的收益
        BatteryStatusTableMain(items = strings.dataAnalysisStrings.batteryDataAnalyticsTableItemList5,
            subTitle = "电流记录",
            subDescription = "部分数据也有可能来自您的电动车的动能回收",
            iconRes = R.drawable.ic_charge
        )

        Spacer(modifier = Modifier.height(dwidth.dp))

        BatteryStatusTableMain(items = strings.dataAnalysisStrings.batteryDataAnalyticsTableItemList3,
            subTitle = "温度记录",
            iconRes = R.drawable.ic_carbon_temperature_hot
        )

        Spacer(modifier = Modifier.height(dwidth.dp))

        // The spacer sits inside this branch, so devices that are not RS485-based get no extra gap
        // after the temperature table.
        if (BmsInfoMainConfig.device.isDeviceBasedRS485) {
            BatteryStatusTableMain(
                items = strings.dataAnalysisStrings.batteryDataAnalyticsTableItemListRs485,
                subTitle = "保护参数",
                iconRes = R.drawable.ic_ic_solar_bolt_broken
            )

            Spacer(modifier = Modifier.height(dwidth.dp))
        }

        Surface(modifier = roundedCardModifier, color = Color.White) {
        }
    }
}
