// Stand-in for Lumo's Accordion (com.peldetro.lumo.ui.components), which is not served: the two
// call forms this project uses, a card whose header toggles the content below it open and shut.
package com.peldetro.lumo.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

@Composable
fun Accordion(
    modifier: Modifier = Modifier,
    initiallyExpanded: Boolean = false,
    header: @Composable () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    var expanded by rememberSaveable { mutableStateOf(initiallyExpanded) }
    Column(modifier = modifier.fillMaxWidth()) {
        Column(modifier = Modifier.fillMaxWidth().clickable { expanded = !expanded }) {
            header()
        }
        AnimatedVisibility(visible = expanded) {
            Column(modifier = Modifier.fillMaxWidth()) {
                content()
            }
        }
    }
}

@Composable
fun Accordion(
    modifier: Modifier = Modifier,
    initiallyExpanded: Boolean = false,
    headerContent: @Composable () -> Unit,
    tailContent: @Composable () -> Unit,
) = Accordion(modifier = modifier, initiallyExpanded = initiallyExpanded, header = headerContent, content = { tailContent() })
