package com.cytador.kkbms.assistant.ui.home

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.cytador.kkbms.assistant.ui.theme.colorBackground

@Composable
fun ShowHome() {
    // Fills the whole screen and paints colorBackground behind the scaffold's content slot.
    Scaffold(
        modifier = Modifier
            .fillMaxSize(),
        containerColor = colorBackground) {

    }
}
