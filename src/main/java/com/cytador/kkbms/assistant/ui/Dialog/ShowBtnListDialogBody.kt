/*
 * Renders a dialog body made of a one-line title, an optional close icon and a centered column of
 * buttons, one per string in btnList. All inputs are MutableState holders owned by the caller, and
 * reading their values inside Content recomposes the body when they change. The close icon sets
 * openDialog to false and reports (null, true, false) to onConfirm. Each list button reports
 * (item, false, false) and leaves openDialog alone. The three blocks are emitted as siblings with
 * no wrapper, so the caller's layout decides how they stack.
 */
package com.cytador.kkbms.assistant.ui.Dialog

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cytador.kkbms.assistant.R
import com.cytador.kkbms.assistant.ui.theme.ColorConfigPage

/**
 * The class keeps no state of its own, so every click handler reads the current values from the
 * caller's holders.
 */
@Suppress("LambdaParameterEventTrailing")
internal class ShowBtnListDialogBody(
    private val cannotClose: MutableState<Boolean>,
    private val title: MutableState<String>,
    private val openDialog: MutableState<Boolean>,
    private val onConfirm: ((String?, Boolean, Boolean) -> Unit)?,
    private val btnList: MutableState<out List<String>>
) {
    @Composable
    fun Content() {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .padding(start = 0.dp, top = 25.dp, end = 15.dp, bottom = 0.dp),
            contentAlignment = Alignment.TopCenter,
        ) {
            // A long title is cut to one line with an ellipsis instead of pushing the buttons
            // down.
            Text(
                text = title.value,
                color = ColorConfigPage.textTitle.copy(alpha = 0.8f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.titleMedium.copy(
                    fontSize = 16.sp, fontWeight = FontWeight.Bold
                )
            )
        }
        // When cannotClose turns true, the icon and its click handler leave composition entirely.
        if (!cannotClose.value) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight()
                    .padding(top = 15.dp, end = 15.dp),
                contentAlignment = Alignment.TopEnd,
            )
            {
                val interactionSource = remember { MutableInteractionSource() }
                // The keys are the holder objects, not their values, so the lambda is usually
                // built once and reads cannotClose.value at click time.
                val onClick = remember(cannotClose, openDialog, onConfirm) { {
                    // This check covers a click that arrives after cannotClose became true but
                    // before recomposition removed the icon.
                    if (!cannotClose.value) {
                        openDialog.value = false
                        // The dialog is hidden before the callback runs, and a null item with the
                        // second flag true marks a dismissal rather than a choice.
                        onConfirm?.invoke(null, true, false)
                    }
                } }
                Image(
                    painter = painterResource(id = R.drawable.ic_close),
                    contentDescription = null,
                    modifier = Modifier
                        .size(25.dp)
                        .clickable(
                            interactionSource = interactionSource,
                            indication = null,
                            onClick = onClick
                        ),
                )
            }
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 10.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The arrangement centers this spacer together with the buttons, so the buttons shift
            // down. For example, 380dp of usable height gives a spacer of about 22.8dp.
            Spacer(Modifier.fillMaxHeight(0.06f))
            for (item in btnList.value) {
                // A remember inside a loop is tied to its position, so keying on item rebuilds the
                // lambda when the string at that position changes.
                val onClick: () -> Unit = remember(onConfirm, item) { { onConfirm?.invoke(item, false, false) } }
                // The top padding comes after height(45.dp), so each button surface is about 40dp
                // tall, with a 5dp gap above it.
                Button(
                    onClick = onClick,
                    modifier = Modifier
                        .height(45.dp)
                        .fillMaxWidth(0.65f)
                        .padding(top = 5.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors().copy(
                        containerColor = Color.Black,
                        contentColor = Color.White,
                        disabledContainerColor = ColorConfigPage.textTitleSecondly,
                        disabledContentColor = Color.White
                    )
                ) {
                    // The Button content lambda supplies RowScope, and run supplies the label
                    // instance, so both receivers of Content are in place.
                    ShowBtnListButtonText(item).run { Content() }
                }
            }
        }
    }
}
