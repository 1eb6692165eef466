package com.cytador.kkbms.assistant.ui.Dialog

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cytador.kkbms.assistant.R
import com.cytador.kkbms.assistant.ui.theme.ColorConfigPage

/**
 * The card of ShowUpdateDialog: version, release notes and the update button, which reports
 * (false, false) and so starts the update; the close icon (not while the update is forced) closes
 * and reports (true, false).
 */
@Composable
internal fun UpdateDialogContent(
    forcedUpdate: MutableState<Boolean>,
    openDialog: MutableState<Boolean>,
    onConfirm: (Boolean, Boolean) -> Unit,
    version: MutableState<String>,
    releaseNotes: SnapshotStateList<String>
) {
    if (!forcedUpdate.value) {
        Box(
            modifier = Modifier.fillMaxWidth().padding(top = 15.dp, end = 15.dp),
            contentAlignment = Alignment.TopEnd,
        ) {
            Image(
                painter = painterResource(id = R.drawable.ic_close),
                contentDescription = null,
                modifier = Modifier
                    .size(25.dp)
                    .clickable(interactionSource = MutableInteractionSource(), indication = null) {
                        openDialog.value = false
                        onConfirm(true, false)
                    },
            )
        }
    }
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 25.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "发现新版本 ${version.value}",
            color = ColorConfigPage.textTitle,
            style = MaterialTheme.typography.titleMedium.copy(fontSize = 16.sp, fontWeight = FontWeight.Bold)
        )
        Column(modifier = Modifier.weight(1f).padding(vertical = 10.dp).verticalScroll(rememberScrollState())) {
            releaseNotes.forEach {
                Text(text = it, color = ColorConfigPage.textTitleSecondly, fontSize = 12.sp)
            }
        }
        Button(
            onClick = { onConfirm(false, false) },
            modifier = Modifier.height(45.dp).fillMaxWidth(0.65f),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors().copy(containerColor = Color.Black, contentColor = Color.White),
            content = ComposableSingletons.ShowUpdateDialogKt.lambda_1
        )
    }
}
