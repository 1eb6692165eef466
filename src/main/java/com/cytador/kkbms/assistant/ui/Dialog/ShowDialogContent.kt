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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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

/** The card of ShowBtnListDialog: title, close icon and one button per entry (ShowBtnListDialogBody). */
@Composable
internal fun ShowBtnListDialogContent(
    cannotClose: MutableState<Boolean>,
    title: MutableState<String>,
    openDialog: MutableState<Boolean>,
    onConfirm: ((String?, Boolean, Boolean) -> Unit)?,
    btnList: MutableState<out List<String>>,
) = ShowBtnListDialogBody(cannotClose, title, openDialog, onConfirm, btnList).Content()

/**
 * The card of ShowDialogMain: title, close icon (closes and reports (null, true, false)), the
 * description, the caller's content, then one button per entry (reports (entry, false, true)).
 */
@Composable
internal fun ShowDialogMainContent(
    cannotClose: MutableState<Boolean>,
    btnList: MutableState<out List<String>>,
    description: MutableState<String>?,
    title: MutableState<String>,
    openDialog: MutableState<Boolean>,
    onConfirm: ((String?, Boolean, Boolean) -> Unit)?,
    content: @Composable () -> Unit
) {
    if (!cannotClose.value) {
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
                        if (!cannotClose.value) {
                            openDialog.value = false
                            onConfirm?.invoke(null, true, false)
                        }
                    },
            )
        }
    }
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 10.dp, vertical = 25.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = title.value,
            color = ColorConfigPage.textTitle.copy(alpha = 0.8f),
            maxLines = 1,
            style = MaterialTheme.typography.titleMedium.copy(fontSize = 16.sp, fontWeight = FontWeight.Bold)
        )
        description?.let {
            Text(
                text = it.value,
                color = ColorConfigPage.textTitleSecondly,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 8.dp)
            )
        }
        Spacer(Modifier.height(8.dp))
        Box(Modifier.weight(1f, fill = false)) { content() }
        for (item in btnList.value) {
            Button(
                onClick = { onConfirm?.invoke(item, false, true) },
                modifier = Modifier.height(45.dp).fillMaxWidth(0.65f).padding(top = 5.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors().copy(containerColor = Color.Black, contentColor = Color.White)
            ) {
                ShowDialogMainButtonText(item).run { Content() }
            }
        }
    }
}
