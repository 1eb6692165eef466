/*
 * Draws the init page body as a bordered, rounded card that fills the available space and scrolls
 * vertically. The shared flag InitPage.isShowAgreement picks the content. While the flag is true,
 * an accept button sits above pageAbout(null). Once the button sets it to false, the next
 * composition shows InitPage.pageItemForUI() instead. The same 150 dp spacer ends both branches.
 */
package com.cytador.kkbms.assistant.ui.initPage

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.cytador.kkbms.assistant.ui.config.SubPage.pageAbout
import com.cytador.kkbms.assistant.ui.theme.ColorConfigPage

/**
 * The padding passed in is applied after verticalScroll, so it becomes part of the scrolled
 * content and scrolls away with it instead of staying fixed at the edges.
 */
internal val ComposableSingletonsIndex7: @Composable (PaddingValues) -> Unit =
    { paddings: PaddingValues ->
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(1f),
            shape = RoundedCornerShape(25.dp),
            color = ColorConfigPage.blank,
            border = BorderStroke(1.dp, ColorConfigPage.borderForCard)
        ) { Column(
            modifier = Modifier
                .background(color = ColorConfigPage.blank)
                .fillMaxWidth()
                .fillMaxHeight(1f)
                .verticalScroll(state = rememberScrollState())
                .padding(paddings)
                .padding(horizontal = 24.dp, vertical = 0.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            if ( InitPage.isShowAgreement.value){

                // Accept button above the agreement text; accepting hides the agreement
                Row (
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Center){

                    // Starts from the Material default colors and replaces only the container and
                    // content colors, using the focus color and white.
                    val colors = ButtonDefaults.buttonColors().copy(
                        containerColor = ColorConfigPage.textFocus,
                        contentColor = Color.White,
                        disabledContainerColor = ColorConfigPage.textTitleSecondly,
                        disabledContentColor = Color.White
                    )
                    // Clicking only clears the flag read by the if above, which swaps this branch
                    // for InitPage.pageItemForUI() on the next composition.
                    Button(
                        onClick = {
                            InitPage.isShowAgreement.value = false
                        },
                        colors = colors,
                        content = ComposableSingletonsIndex.lambda_6
                    )

                }
                pageAbout(null)

            }else{
                InitPage.pageItemForUI()

            }
            // Adds 150 dp of scrollable empty space after either branch, so the last content can
            // be scrolled up away from the bottom edge.
            Spacer(modifier = Modifier.height(150.dp))
        }
        }
    }
