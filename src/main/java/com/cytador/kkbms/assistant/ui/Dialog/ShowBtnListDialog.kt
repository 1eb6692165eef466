/*
 * Shows a modal dialog containing a white rounded card whose body is drawn by a separate content
 * composable, in two variants. The second variant also forwards a description and a composable
 * slot. Visibility, title, button labels and the close lock are MutableState objects owned by the
 * caller and shared with the content composable. A dismiss request from a back press or an outside
 * tap is ignored while cannotClose is true. Otherwise it hides the dialog and reports a cancel
 * through onConfirm with null content.
 */
package com.cytador.kkbms.assistant.ui.Dialog

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

/**
 * Button-list variant that passes the caller's title, labels, close lock and callback unchanged to
 * ShowBtnListDialogContent. The card takes 90% of the available width and is 1.25 times as tall as
 * it is wide, so a 320dp-wide card is 400dp tall.
 */
@Composable
fun ShowBtnListDialog(
    openDialog: MutableState<Boolean> = mutableStateOf(true),
    btnList: MutableState<out List<String>> = mutableStateOf(ArrayList()),
    title: MutableState<String> = mutableStateOf("选择方式"),
    cannotClose: MutableState<Boolean> = mutableStateOf(false),
    onConfirm: ((content: String?, ok: Boolean, cancel: Boolean) -> Unit)? = null,
) {
    // Reading openDialog.value here subscribes this composable to it, so setting it to false
    // removes the whole Dialog on the next recomposition.
    if (openDialog.value) {
        // A permitted dismiss calls onConfirm with (null, true, true), meaning no content was
        // chosen and the cancel flag is set. While cannotClose is true the request returns early
        // and openDialog stays true.
        Dialog(
            onDismissRequest = {
                if (cannotClose.value) return@Dialog
                openDialog.value = false
                onConfirm?.invoke(null, true, true)
            }
        ) {
            // 全屏容器，点击无效果
            Box(
                modifier = Modifier
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null
                    ) {
                        if (cannotClose.value) return@clickable
                    }
                    .fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                // 白色圆角卡片背景
                Surface(
                    modifier = Modifier
                        .fillMaxWidth(0.9f)
                        .aspectRatio(0.8f)
                        .clip(RoundedCornerShape(20.dp)),
                    color = Color.White
                ) {
                    ShowBtnListDialogContent(
                        cannotClose = cannotClose,
                        title = title,
                        openDialog = openDialog,
                        onConfirm = onConfirm,
                        btnList = btnList,
                    )
                }
            }
        }
    }
}

/**
 * Uses the same frame as ShowBtnListDialog, but also forwards an optional description (null when
 * absent) and a composable slot to ShowDialogMainContent. The slot defaults to an empty lambda.
 */
@Composable
fun ShowDialogMain(
    openDialog: MutableState<Boolean> = mutableStateOf(true),
    title: MutableState<String> = mutableStateOf("选择方式"),
    description: MutableState<String>? = null,
    btnList: MutableState<out List<String>> = mutableStateOf(ArrayList()),
    cannotClose: MutableState<Boolean> = mutableStateOf(false),
    onConfirm: ((content: String?, ok: Boolean, cancel: Boolean) -> Unit)? = null,
    content: @Composable () -> Unit = {}
) {
    if (openDialog.value) {
        // The dismiss rules match ShowBtnListDialog: it is blocked while cannotClose is true, and
        // otherwise hides the dialog and calls onConfirm(null, true, true).
        Dialog(
            onDismissRequest = {
                if (cannotClose.value) return@Dialog
                openDialog.value = false
                onConfirm?.invoke(null, true, true)
            }
        ) {
            // 全屏容器，点击无效果
            Box(
                modifier = Modifier
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null
                    ) {
                        if (cannotClose.value) return@clickable
                    }
                    .fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                // 白色圆角卡片背景
                Surface(
                    modifier = Modifier
                        .fillMaxWidth(0.9f)
                        .aspectRatio(0.8f)
                        .clip(RoundedCornerShape(20.dp)),
                    color = Color.White
                ) {
                    // The state objects are passed by reference, so any value the content
                    // composable writes into them is the same state this wrapper reads.
                    ShowDialogMainContent(
                        cannotClose = cannotClose,
                        btnList = btnList,
                        description = description,
                        title = title,
                        openDialog = openDialog,
                        onConfirm = onConfirm,
                        content = content
                    )
                }
            }
        }
    }
}
