/*
 * Builds the battery information page as a column of four white cards with rounded corners,
 * separated by 20 dp spacers and filled, from top to bottom, with device information,
 * charge/discharge control, an information list and shortcuts from ShowBatInfoPageElement. Every
 * card gets the same strings object. The control card picks between its two variants each time the
 * page composes.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo.batInfoPage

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
import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.ui.bmsInfo.BmsInfoStrings

@Composable
fun ShowBatInfoPage(strings: BmsInfoStrings = BmsInfoStrings()){
    // The negative offset shifts the whole column up 5 dp when drawn, without changing the space
    // it takes in the parent layout.
    Column(
        modifier = Modifier
            .offset(y = -5.dp)
            .fillMaxWidth(1f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ){
        // Clipping to the 20 dp rounded shape rounds the corners of the white surface and of any
        // card content that reaches its edges.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp)),
            color = Color.White
        ) {
                ShowBatInfoPageElement.deviceInformationColumn(strings)
        }

        // The column has no spacing of its own, so these spacers are the only gaps between the
        // cards.
        Spacer(Modifier.height(20.dp))
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp)),
            color = Color.White
        ) {
            // RS485 devices use their own control panel unless the command permission was revoked
            if (BmsInfoMainConfig.device.isDeviceBasedRS485 && !bConfig.isRs485ComdPermissionRevoked()) {
                ShowBatInfoPageElement.chargeDischargeControlFromRs485(strings)
            } else {
                ShowBatInfoPageElement.chargeDischargeControl(strings)
            }
        }

        Spacer(Modifier.height(20.dp))
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp)),
            color = Color.White
        ) {
            ShowBatInfoPageElement.informationList(strings)
        }

        Spacer(Modifier.height(20.dp))
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp)),
            color = Color.White
        ) {
            // The last card holds the shortcuts list, so nothing follows it in the column.
            ShowBatInfoPageElement.ShortcutsFunList(strings)
        }
    }
}
