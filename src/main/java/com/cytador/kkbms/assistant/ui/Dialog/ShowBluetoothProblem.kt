/*
 * Holds a singleton Compose dialog whose visibility sits in a shared state flag, along with a
 * state-backed list of Bluetooth issue entries, each with a three-way result. Callers change the
 * flag with show and hide. ready must be placed in a composition, where it reads the flag and
 * draws the dialog only while the flag is true. Each way of closing from inside the dialog (the
 * system dismiss request, a tap outside the card, or the close icon) clears the flag and then
 * calls onConfirm with true. release hides the dialog, seeds the issue list on its first call, and
 * sets every entry's state back to null.
 */
package com.cytador.kkbms.assistant.ui.Dialog

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.cytador.kkbms.assistant.R

object ShowBluetoothProblem {

    /**
     * The list is state-backed, so composables that read it recompose when it changes; only
     * release fills it.
     */
    private val issueList = mutableStateListOf<BtIssueItem>()
    /**
     * Because the object is a singleton, every composition that calls ready observes this same
     * flag.
     */
    private val showDialog = mutableStateOf(false)


    @Composable
    fun ready(
        onConfirm: (Boolean) -> Unit = {},
    ) {
        // Reading the flag here subscribes this composable to it, so a call to show or hide from
        // anywhere redraws or removes the dialog.
        if (showDialog.value) {
            Dialog(
                onDismissRequest = {
                    showDialog.value = false
                    onConfirm(true)
                }

            ) {
                val context = LocalContext.current
                // This full-size box catches taps on the area around the card and closes the
                // dialog; a null indication means no ripple is drawn.
                Box(
                    modifier = Modifier
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = {
                                showDialog.value = false
                                onConfirm(true)
                            }
                        )
                        .fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    // The card is 90% of the dialog width and a fixed 260 dp tall. Its own empty
                    // click handler consumes taps, so they never reach the outer box and close the
                    // dialog.
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth(0.9f)
                            .height(260.dp)
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                onClick = { }
                            )
                            .clip(RoundedCornerShape(20.dp)),
                        color = Color.White
                    ) {
                        // The close icon is emitted first, so the main content is drawn above it
                        // inside the Surface.
                        UI_Element_Close(onConfirm)
                        UI_Elment_ContentMain(onConfirm)
                    }
                }

                // The Unit key makes this effect start once each time the dialog enters
                // composition; onDispose runs when the dialog leaves.
                DisposableEffect(Unit) {
                    onDispose {
                    }
                }
            }
        }
    }

    @Composable
    private fun UI_Elment_ContentMain(onConfirm: (Boolean) -> Unit) {
    }

    @Composable
    private fun UI_Elment_IssueList(onConfirm: (Boolean) -> Unit) {
    }


    @Composable
    private fun UI_Element_Close(onConfirm: (Boolean) -> Unit) {
        // The box fills the card and aligns to TopEnd, which puts the icon in the upper-right
        // corner, 15 dp in from the top and end edges.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .padding(top = 15.dp, end = 15.dp),
            contentAlignment = Alignment.TopEnd,
        ) {
            // Uses the same close path as the dismiss request: the flag is cleared before
            // onConfirm(true) is called.
            Image(
                painter = painterResource(R.drawable.ic_close),
                contentDescription = null,
                modifier = Modifier
                    .size(25.dp)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = {
                            showDialog.value = false
                            onConfirm(true)
                        }
                    )
            )
        }
    }

    // Hides the dialog, fills the issue list once and resets every issue to "not yet checked".
    fun release() {
        showDialog.value = false
        // The emptiness check keeps repeated release calls from appending the four entries again.
        if (issueList.isEmpty()) {
            issueList.addAll(
                listOf(
                    BtIssueItem("Permission", desc = { btIssue ->
                        when (btIssue.state.value) {
                            // The desc lambdas read state when they are called, so the returned
                            // text follows the item's current result: null, true and false each
                            // select a separate string.
                            null -> "\u6b63\u5728\u68c0\u6d4b\u4e2d"
                            true -> "\u72b6\u6001\u6b63\u5e38"
                            false -> "\u4ee4\u724c\u5df2\u8fc7\u671f"
                        }
                    }),
                    BtIssueItem("BluetoothSwitch", desc = { btIssue ->
                        when (btIssue.state.value) {
                            null -> "\u6b63\u5728\u68c0\u6d4b\u4e2d"
                            true -> "\u84dd\u7259\u5df2\u5f00\u542f"
                            false -> "\u4ee4\u724c\u5df2\u8fc7\u671f"
                        }
                    }),
                    BtIssueItem("BatteryOutRange", desc = { btIssue ->
                        when (btIssue.state.value) {
                            null -> "\u6b63\u5728\u68c0\u6d4b\u4e2d"
                            true -> "\u8bbe\u5907\u4fe1\u53f7\u6b63\u5e38"
                            false -> "\u8bbe\u5907\u4e0d\u5728\u8303\u56f4"
                        }
                    }),
                    BtIssueItem("BatteryOutRange", desc = { btIssue ->
                        when (btIssue.state.value) {
                            null -> "\u6b63\u5728\u68c0\u6d4b\u4e2d"
                            true -> "\u8bbe\u5907\u4fe1\u53f7\u6b63\u5e38"
                            false -> "\u8bbe\u5907\u4e0d\u5728\u8303\u56f4"
                        }
                    })
                )
            )
        }
        // The reset also runs on the first call, so newly added entries start at null as well.
        for (item in issueList) {
            item.state.value = null
        }
    }

    fun show() {
        // This only sets the flag; the dialog appears only where ready is already part of the
        // composition.
        showDialog.value = true
    }

    /**
     * This hides the dialog without calling onConfirm, unlike the close paths inside the dialog.
     */
    fun hide() {
        showDialog.value = false
    }
}
