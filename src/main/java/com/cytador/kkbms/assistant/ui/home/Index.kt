package com.cytador.kkbms.assistant.ui.home

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.cytador.kkbms.assistant.ui.theme.ColorBackground

@Composable
fun ShowHome() {
    // Fills the whole screen and paints ColorBackground behind the scaffold's content slot.
    Scaffold(
        modifier = Modifier
            .fillMaxSize(),
        containerColor = ColorBackground) {

    }
}
