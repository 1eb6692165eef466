/*
 * Draws a full-screen Scaffold on the app background colour. Its content is an empty Column whose
 * height matches the top padding the scaffold reserves.
 */
package com.cytador.kkbms.assistant.ui.SendMessageChannel

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview

import com.cytador.kkbms.assistant.ui.theme.colorBackground

/**
 * showSystemUi makes the preview draw the device's system bars around the screen.
 */
@Composable
@Preview(showSystemUi = true)
fun ShowSendMessageChannel() {
    // The lambda's padding value gives the top inset, so the Column below fills exactly that
    // reserved space.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        containerColor = colorBackground
    ) { it ->


        Column(
            Modifier
                .fillMaxWidth()
                .height(it.calculateTopPadding())
        ) {

        }
        
    }
}
