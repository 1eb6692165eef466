/*
 * Draws the settings screen: an action bar at the top and, below it, a rounded card whose content
 * is chosen by the string in strings.filtersName. The same strings object goes to the action bar
 * and to every sub-page, so they all read the selected page from one place. When the screen leaves
 * composition it sets Config.userInSettings to false.
 */
package com.cytador.kkbms.assistant.ui.config

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.cytador.kkbms.assistant.Config
import com.cytador.kkbms.assistant.ui.config.components.ActionBar
import com.cytador.kkbms.assistant.ui.config.SubPage.ShowActivationCodePage
import com.cytador.kkbms.assistant.ui.config.SubPage.XiaoPage
import com.cytador.kkbms.assistant.ui.config.SubPage.pageAbout
import com.cytador.kkbms.assistant.ui.config.SubPage.ShowPageDebug
import com.cytador.kkbms.assistant.ui.config.SubPage.ShowLogCat
import com.cytador.kkbms.assistant.ui.theme.ColorConfigPage

@Composable
fun ShowConfigPage(strings: ConfigPageStrings = ConfigPageStrings()) {
    // Keyed on Unit, the effect starts once when the page enters composition and is not restarted
    // by recompositions. Its dispose block runs only when the page is removed.
    DisposableEffect(Unit) {
        onDispose {
            Config.userInSettings.set(false)
        }
    }
    // ActionBar and Scaffold are both placed at the top-start of this box, so they would overlap
    // unless the Scaffold were moved down.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(ColorConfigPage.background)
            .fillMaxHeight(1f)
            .padding(top = 15.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        ActionBar(strings = strings)

        // The 150dp y offset moves the card below the action bar. An offset shifts drawing without
        // changing the measured size, so the bottom 150dp of the card fall past the box's lower
        // edge.
        Scaffold(
            modifier = Modifier
                .fillMaxSize()
                .offset(y = 150.dp),
            containerColor = ColorConfigPage.background
        ) { paddings ->

            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(),
                shape = RoundedCornerShape(25.dp),
                color = ColorConfigPage.blank,
                border = BorderStroke(1.dp, ColorConfigPage.borderForCard),
            ) {

                Column(
                    modifier = Modifier
                        .background(ColorConfigPage.blank)
                        .fillMaxWidth()
                        .fillMaxHeight(1f)
                        .padding(paddings)
                        .padding(horizontal = 24.dp, vertical = 0.dp)
                        // every page except the log view gets a vertical scroll
                        .then(
                            if (strings.filtersName.value == "LOG_CAT") Modifier
                            else Modifier.verticalScroll(rememberScrollState())
                        ),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // A value that matches none of these branches leaves the card empty. The match
                    // is exact and case-sensitive, so "log_cat" shows nothing.
                    when (strings.filtersName.value) {
                        "battery-reminder" -> {
                            pageBatteryReminder(strings)
                            // Trailing spacers add scroll room, so the last items can still be
                            // scrolled up into view inside the offset card.
                            Spacer(modifier = Modifier.height(60.dp))
                        }

                        "message-channel" -> {
                            pageMessageChannel(strings)
                        }

                        "about" -> {
                            pageAbout(strings)
                        }

                        "support-xiao-ha" -> {
                            XiaoPage.show(strings)
                        }

                        "instant-update" -> {
                            pageInstantUpdate(strings)
                            Spacer(modifier = Modifier.height(60.dp))
                        }

                        "data-correction" -> {
                            // This choice stacks three sections in a fixed order (reminder
                            // channel, data correction, history record), followed by the largest
                            // trailing spacer, 180dp.
                            pageReminderChannel(strings)
                            pageDataCorrection(strings)
                            pageHistoryRecord(strings)
                            Spacer(modifier = Modifier.height(180.dp))
                        }

                        "debug" -> {
                            ShowPageDebug(strings)
                        }

                        "LOG_CAT" -> {
                            // Here the column has no vertical scroll, so the log view is laid out
                            // within the card's bounded height.
                            ShowLogCat(strings)
                        }

                        "activation" -> {
                            ShowActivationCodePage(strings)
                        }
                    }
                }
            }
        }

    }
}
