/*
 * Renders a log entry as an Accordion: calling this object within a ColumnScope shows the entry
 * and its text lines in the header, and the caller's tail content with the same lines in the tail.
 */
package com.cytador.kkbms.assistant.ui.element

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.peldetro.lumo.ui.components.Accordion

internal class AccordionLogCardContent(
    private val logCatItem: LogCatItem,
    private val contentList: List<String>,
    private val tailContent: @Composable () -> Unit
){

    /**
     * As a member extension operator, this can only be called where both this object and a
     * ColumnScope receiver are in scope.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // The same contentList feeds both header and tail, so both sections show identical log
        // lines.
        Accordion(
            headerContent = {
                AccordionContent(
                    logCatItem,
                    contentList
                )
            },
            tailContent = {
                AccordionTail(
                    tailContent = tailContent,
                    log = contentList
                )
            }
        )
    }
}
